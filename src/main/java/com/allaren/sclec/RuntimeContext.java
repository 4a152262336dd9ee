/*
 * Keeps process-wide state in static fields: the component container, the parsed arguments, flags
 * and an exit code that startup and commands set, plus a key-value store. Commands share these
 * fields, so whatever a command writes is what later code and the final exit see.
 */
package com.allaren.sclec;

import com.allaren.util.CmdLineArgs;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.picocontainer.DefaultPicoContainer;

public class RuntimeContext {
	private static Logger logger = Logger.getLogger(RuntimeContext.class);
	
	public static DefaultPicoContainer CONTAINER = new DefaultPicoContainer();
	public static CmdLineArgs CMD_LINE_ARGS = null;
	
	public static boolean VALID_LICENSE = false;
	public static Properties CONFIG_PROPERTIES = null;
	
	public static final int RETURN_VALUE_SUCCESS = 0;
	
	
	public static boolean EXIT_NOW = false;
	public static int RETURN_VALUE = RETURN_VALUE_SUCCESS;
	public static boolean NOHEADER = false;
	public static boolean SILENT = false;
	
	/**
	 * A Hashtable, so a null key or value passed to addVariable throws NullPointerException.
	 */
	private static Map<Object,Object> variables = new Hashtable<Object,Object>();
	
	/**
	 * Ends the JVM with whatever RETURN_VALUE holds at this moment, so a command that set it
	 * earlier decides the exit status.
	 */
	public static void exit() {
		logger.debug("Exit program");
		System.exit(RETURN_VALUE);
	}
	
	public static void exit(int returnValue) {
		RETURN_VALUE = returnValue;
		exit();
	}
	
	public static void addVariable(Object key, Object value) {
		variables.put(key, value);
	}
	
	/**
	 * Lookups take a String key, so values stored under keys of other types cannot be reached
	 * through this method.
	 */
	public static Object getVariable(String key) {
		return variables.get(key);
	}
	
}
