/*
 * Contract for incremental load strategies, each identified by a type string.
 */
package com.alsarel.connector.mongo;

import java.util.Properties;

public interface IncrementalStrategy {
	final static String HVM = "HVM";
	
	String getType();
	
	int getThreadCount();
	
	void validate(String[] args);

	Properties toProperties();
}
