package com.alsarel.connector.support;

import java.io.PrintStream;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Converts one job's XML configuration into rc-file definitions and writes them out.
 */
public interface JobConverter {
	String OK = "OK";

	/**
	 * Converts job configuration.
	 *
	 * @param type the job type (fsg, dbg, reproc, sps, notes)
	 * @param jxContext the job's configuration context
	 * @return true if completed successfully, false if some messages are generated
	 */
	boolean convert(String type, JXPathContext jxContext);

	/**
	 * Writes what was converted; the caller owns the stream and closes it.
	 */
	void store(PrintStream out);
}
