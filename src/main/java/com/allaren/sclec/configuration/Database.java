/*
 * Declares an empty class with no fields or methods.
 */
package com.allaren.sclec.configuration;

public class Database {
		
}
