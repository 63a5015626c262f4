/*
 * Contract for incremental-load strategies, each identified by the HVM or LOG type string, with a
 * thread count, an argument check and a property export.
 */
package com.alsarel.connector.dbg;

import java.util.Properties;

public interface IncrementalStrategy {

	public static final String HVM = "HVM";
	public static final String LOG = "LOG";

	String getType();

	int getThreadCount();

	void validate(String[] args);

	Properties toProperties();
}
