package com.allaren.util;

import com.allaren.sclec.RuntimeContext;

import java.io.Console;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;

/**
 * Wrapper class for standard out. Helps to isolate the framework from its underlying platform.<br/>
 * Usually, print messages are printed to System.out. You can use the setOut() method to provide a different PrintStream for output.<br/>
 * You can also set the System.setOut() method. If you call the constructor, the <code>out</code> variable takes the value from System.out 
 * at construction time (it does not reference System.out).
 *
 */
public class Output {

	private PrintStream out = System.out;
	
	public String readLine(String prompt, boolean askPassword) {
		String value = null;
		Console console = System.console();
		// System.console() is null without an interactive console, e.g. with redirected input;
		// null is then returned.
		if (console != null) {
			if (askPassword) {
				// The prompt is used as a format string, so a '%' in it must be written '%%'.
				char[] arr = console.readPassword(prompt);
				value = (arr == null ? null : new String(arr));
			} else {
				value = console.readLine(prompt);
			}
		}
		return value;
	}

	public void println() {
		// With one argument this calls println(Object); print sees the separator and adds no
		// second one.
		println(IOUtils.LINE_SEPARATOR);
	}
	
	public void println(String str, Object...args) {
		// Reached only when format arguments are given; a single String goes to println(Object)
		// unformatted.
		println(String.format(str, args));
	}
	
	public void println(Object obj) {
		print(obj, true);
	}
	
	public void print(Object obj) {
		print(obj, false);
	}
	
	public void print(Object obj, boolean newLine) {
		// Null and empty text print nothing, not even the newline.
		if (obj == null) {
			return;
		}
		
		String str = obj.toString();
		if (!str.equals("")) {
			if (RuntimeContext.SILENT) {return;}
			out.print(obj);
			
			if (newLine && !obj.toString().equals(IOUtils.LINE_SEPARATOR)) {
				out.print(IOUtils.LINE_SEPARATOR);
			}
		}
	}
	
	public void warn(Object obj) {
		print("[WARNING] ");
		println(obj);
	}
	
	public void error(Object obj) {
		print("[ERROR] ");
		println(obj);
	}
	
	public PrintStream getOut() {
		return out;
	}

	public void setOut(PrintStream out) {
		this.out = out;
	}
}
