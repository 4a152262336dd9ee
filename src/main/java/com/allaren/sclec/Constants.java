/*
 * Holds the program's identity strings, derived names, startup header, usage text and config file
 * paths as instance fields. Fields are initialised in declaration order, so each derived string is
 * built from the values declared above it.
 */
package com.allaren.sclec;

import org.apache.commons.io.IOUtils;

public class Constants {

	public String VERSION = "DEMO";
	public String PROGRAM_NAME = "Acmesoft Command Line Email Client";
	public String PROGRAM_SHORTNAME = "SCLEC";
	/**
	 * With short name "SCLEC" and VERSION "DEMO" this gives "sclec-DEMO", and PROGRAM_JARNAME
	 * below becomes "sclec-DEMO.jar".
	 */
	public String PROGRAM_SHORTNAMEV = String.format("%s-%s",PROGRAM_SHORTNAME.toLowerCase(),VERSION);
	public String PROGRAM_JARNAME = String.format("%s.jar",PROGRAM_SHORTNAMEV);
	public String COPYRIGHT = "Copyright (c) 2005, 2010 Acmesoft (www.acmesoft.example)";
	public String FULL_PROGRAM_NAME = PROGRAM_NAME+" v"+VERSION;
	public String XMAILER  = String.format("%s/%s",PROGRAM_SHORTNAME,VERSION);

	/**
	 * Printed line by line at startup unless "noheader" is given; the trailing line separator adds
	 * blank output after the header.
	 */
	public String[] HEADER_LINES = {
			PROGRAM_SHORTNAME+"/"+VERSION+" - "+PROGRAM_NAME,
			COPYRIGHT,
			IOUtils.LINE_SEPARATOR,
	};

	public String USAGE = String.format("Usage: java -jar %s [GLOBAL-OPTIONS] [CMD [CMD-OPTIONS] ...]",PROGRAM_JARNAME);

	public String CONFIG_FILE = "config/sclec-config.properties";
	public String SECONDARY_CONFIG_FILE = "sclec-config.properties";

	public String PREFKEY_FIRST_EXECUTED = "AAAAAAAAAAAAAAAA";	
	
}
