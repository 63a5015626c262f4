/*
 * Defines the contract shared by all job types: the type names passed to constructors, the two
 * mode values, read access to the common settings, and the validate, getSimpleName and
 * toProperties operations.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.job.DataMapping.Method;

import java.io.File;
import java.util.Properties;

public interface Job
{
	public static final String FSG = "fsg";

	public static final String RFSG = "rfsg";

	public static final String DBG = "dbg";

	public static final String REPROC = "reproc";

	public static final String MONGO = "mongo";

	public static final String SPS = "sps";
	
	public static final String NOTES = "notes";
	
	public static final String XML = "xml";

	/**
	 * AbstractJob compares the mode against this value only. Any other mode string, including
	 * INC_MODE, counts as incremental.
	 */
	public static final String BULK_MODE = "bulk";

	public static final String INC_MODE = "inc";

	String getType();

	String getID();

	String getMode();
	
	String getInitial();

	String getFormat();

	String getCharset();

	String getTarget();

	File getTargetDir();

	int getQueueSize();

	int getThreadCount();

	long getMaxFileSize();

	boolean isBulk();

	boolean isIncremental();

	Method getBeforeProc();

	Method getAfterProc();

	DataMappingInfo getDataMappingInfo();
	
	boolean isIgnoreCase();

	/**
	 * The implementations shown throw IllegalArgumentException for missing or invalid options.
	 */
	void validate();

	String getSimpleName();

	Properties toProperties();
}
