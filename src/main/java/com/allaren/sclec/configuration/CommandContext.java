package com.allaren.sclec.configuration;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class is passed to each command's execute() method
 * by the executor just before passing the control to this command.
 * 
 * Utility methods are provided to reach options and values passed.
 * 
 */
public class CommandContext {
	
	private Map<String, List<String>> cmdOptions = null;
	
	/**
	 * Hashtable rejects null keys and values, so addVariable with a null value throws
	 * NullPointerException.
	 */
	private Map<String, String> stringVariables = new Hashtable<String, String>();
	
	private Map<Object, Object> variables = new Hashtable<Object, Object>();
	
	public CommandContext(Map<String, List<String>> cmdOptions) {
		// A null map is replaced by an empty one so lookups never throw. Global options are
		// executed with a null map.
		if(cmdOptions==null) {
			cmdOptions =new Hashtable<String, List<String>>();
		}
		this.cmdOptions = cmdOptions;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("cmdOptions: ").append(cmdOptions).append("\n");
		sb.append("stringVariables: ").append(stringVariables).append("\n");
		sb.append("variables: ").append(variables);
		return sb.toString();
	}
	
	/**
	 * Returns all command line options given to this command.
	 * 
	 * @return a mapping of <option name, options value list> pairs.
	 */
	public Map<String, List<String>> getCmdLineOptions() {
		// Returns the live map, so changes made through it affect this context.
		return cmdOptions;
	}
	
	/**
	 * Returns all option names for this command.
	 * 
	 * @return Set of Strings (option names for this command).
	 */
	public Set<String> getCmdLineOptionNames() {
		Set<String> keys = cmdOptions.keySet();
		return keys;
	}
	
	/**
	 * @param optionName
	 * @return true if given option name is entered in the command line. 
	 */
	public boolean hasCmdLineOption(String optionName) {
		return this.cmdOptions.containsKey(optionName);
	}
	
	/**
	 * @param optionName
	 * @return defaultValue if the option has no value
	 */
	public String getCmdLineOptionValue(String optionName, String defaultValue) {
		String value = getCmdLineOptionValue(optionName);
		if(value==null) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Returns the first value of the given option name.
	 * Remember that options can have multiple values
	 * 
	 * @param optionName Option name (without dash(-))
	 * @return First value for the given option name or null if there is no
	 * value for the given option name.
	 */
	public String getCmdLineOptionValue(String optionName) {
		List<String> values = this.cmdOptions.get(optionName);
		// A missing option and an option given with no values both yield null.
		if(values==null || values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}
	
	/**
	 * Returns values for an option (i.e. -flag val1 val2 val3)
	 * @param optionName
	 * @return A List of ordered values.
	 */
	public List<String> getCmdLineOptionValues(String optionName) {
		// Returns null if the option was never given.
		return this.cmdOptions.get(optionName);
	}
	
	public List<String> modifyCmdLineOptionValue(String optionName, List<String> newValue) {
		List<String> oldValue = getCmdLineOptionValues(optionName);
		// A null or empty newValue leaves any existing entry unchanged. The previous list, or
		// null, is returned in both cases.
		if(newValue!=null && !newValue.isEmpty()) {
			cmdOptions.put(optionName, newValue);
			return oldValue;
		}
		return oldValue;
	}
		
	public void removeCmdLineOption(String optionName) {
		this.cmdOptions.remove(optionName);
	}

	public void addVariable(String key, String value) {
		stringVariables.put(key,value);
	}
	
	public String getVariable(String key) {
		String val = stringVariables.get(key);
		// An unknown key gives "" instead of null.
		if(val == null)
			val = "";
		return val;
	}
	
	public void addObjectVariable(Object key, Object value) {
		variables.put(key, value);
	}
	
	public Object getObjectVariable(String key) {
		return variables.get(key);
	}
}
