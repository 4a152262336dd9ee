/*
 * ConsolePrettyPrint.println(1, texts) is tested at a screen width of 30. With two texts, the
 * first is indented by 2 and the second starts at column 15, wrapping at words under that column.
 * A single text wraps at the screen width. The printer writes to System.out, so output is captured
 * there and \r is removed.
 */
package com.allaren.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConsolePrettyPrintTest {

	private static String print(String... texts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream sysOut = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			ConsolePrettyPrint pp = new ConsolePrettyPrint();
			pp.setScreenWidth(30);
			pp.println(1, texts);
		} finally {
			System.setOut(sysOut);
		}
		return bytes.toString().replace("\r", "");
	}

	@Test(timeout = 10000)
	public void twoColumnsWrapTheSecondAtWordsUnderItsColumn() {
		assertEquals("  -a           short\n", print("-a", "short"));
		assertEquals("  -a           one two three\n               four five six\n",
				print("-a", "one two three four five six"));
		// A first column that reaches the second column pushes the second text onto the next line.
		assertEquals("  -a-very-long-name\n               described here\n",
				print("-a-very-long-name", "described here"));
		// a word longer than the second column is cut
		assertEquals("  -a           see\n               /a/very/long/pa\n               th/name here\n",
				print("-a", "see /a/very/long/path/name here"));
	}

	@Test
	public void oneLongTextIsCutAtTheScreenWidth() {
		// The 2-space indent leaves 28 characters on the first line, and the last 2 wrap onto the
		// next line.
		assertEquals("  0123456789012345678901234567\n  89\n", print("012345678901234567890123456789"));
	}
}
