package com.allaren.util;

import java.util.List;
import java.util.Vector;

/**
 * Helper class for console output.
 *
 */
public class ConsolePrettyPrint {

	private int screenWidth = 78;
	private int indentation = 2;
	private char indentChar = ' ';
	private int columns = 2;
	private Output output = new Output();

	/**
	 * Prints a message to the console. Can be used to display two texts in two columns. In this case, provide exactly two texts. <br/>
	 * Use this method to wrap texts that are automatically displayed into multiple lines.
	 * @param indentationLevel The indentation level. 0 uses no indentation.
	 * @param textEntries One or two text elements (to print as table).
	 */
	public void println(int indentationLevel, String...textEntries) {
		// Integer division: with defaults, 78 / 2 gives 39 characters per column.
		int charsPerColumn = screenWidth / columns;
		String indent = getIndentation(indentationLevel);
		
		switch (textEntries.length) {
		case 0:
			// nothing
			break;
		case 1:
			String line = indent + textEntries[0];
			// message string fits already ?
			if (line.length() < screenWidth) {
				output.println(line);
			} 
			// if not: split
			else {
				List<String> lines = new Vector<String>();
				// The first chunk is exactly screenWidth characters, indent included.
				String firstLine = line.substring(0, screenWidth);
				output.println(firstLine);
				String secondLine = line.substring(screenWidth);
				// Continuation lines get the indent again, so they are cut shorter by its length.
				int chunkLength = screenWidth - indent.length();
				// split if too long
				if (secondLine.length() >= chunkLength) {
					while (secondLine.length() > chunkLength) {
						lines.add(secondLine.substring(0, chunkLength));
						secondLine = secondLine.substring(chunkLength);
					}
					lines.add(secondLine);
				} else {
					lines.add(secondLine);
				}

				for (String _line : lines) {
					output.println(indent + _line);
				}
			}
			break;
		case 2:
			// prepare commands for display
			String cmd = textEntries[0];
			String desc = textEntries[1];

			// The first column shrinks by the indent: at level 1 with defaults, 39 - 2 = 37.
			int firstColumnLength = charsPerColumn - indent.length();
			String cmdText = String.format("%-" + String.valueOf(firstColumnLength) + "s", cmd);
			
			String txt;
			// Padding never truncates, so a longer result means the command does not fit. It then
			// gets its own line, and the description starts on the next line after a blank first
			// column.
			if (cmdText.length() > firstColumnLength) { 
				cmdText = String.format("%s%-" + String.valueOf(firstColumnLength) + "s", indent, cmdText);
				output.println(cmdText);
				txt = String.format("%s%-" + String.valueOf(firstColumnLength) + "s%s", indent, " ", desc);
			} else {
				txt = String.format("%s%-" + String.valueOf(firstColumnLength) + "s%s", indent, cmd, desc);
			}
			
			// break up the text?
			if (txt.length() > screenWidth) {
				int lastSpaceIndex;
				// Word-wraps at the last space within screenWidth. Each continuation is padded
				// again so the description stays under the second column. A word longer than the
				// second column has no space to wrap at, so it is cut at screenWidth.
				while (txt.length() > screenWidth) {
					String firstLine = txt.substring(0, screenWidth);
					lastSpaceIndex = firstLine.lastIndexOf(" ");
					if (lastSpaceIndex < charsPerColumn) {
						txt = firstLine + " " + txt.substring(screenWidth);
						lastSpaceIndex = screenWidth;
					}
					firstLine = firstLine.substring(0, lastSpaceIndex);
					output.println(firstLine);
					txt = String.format("%s%-" + String.valueOf(firstColumnLength) + "s%s", indent, " ", txt.substring(lastSpaceIndex + 1));
				}
				output.println(txt);
			} else {
				output.println(txt);
			}
			
			break;
		default:
			// invalid usage: simply output all texts without any formatting
			for (String entry : textEntries) {
				output.print(entry);
			}
			output.println();
		}
	}
	
	/**
	 * Returns the indentation string.
	 * @param level The level of intendation.
	 * @return Returns the indentation string.
	 */
	private String getIndentation(int level) {
		// Indent width is level times indentation, e.g. level 2 gives 4 characters by default;
		// zero or negative levels give none.
		int chars = level * indentation;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars; i++) {
			sb.append(indentChar);
		}
		return sb.toString();
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getIndentation() {
		return indentation;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		// Used as a divisor in println, so 0 makes it throw ArithmeticException.
		this.columns = columns;
	}

	public char getIndentChar() {
		return indentChar;
	}

	public void setIndentChar(char indentChar) {
		this.indentChar = indentChar;
	}
}
