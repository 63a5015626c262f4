/*
 * Shared string constants: target subdirectory names, initial-directory policies, the groovy
 * mapper name, the queue record key holding each record's operation code, the B/D/U/I codes used
 * as file prefixes and writer selectors, and variable names.
 */
package com.alsarel.connector.core;

public interface Constant {

	String BULK = "bulk";
	String INSERT = "insert";
	String UPDATE = "update";
	String DELETE = "delete";
	String ONLINE = "online";

	String CLEAR = "clear";
	String BACKUP = "backup";
	String KEEP = "keep";

	String GROOVY = "groovy";
	String INDEX = "index";

	String JOB = "job";

	String IUD = "-IUD-";

	// Prefix notation for file name
	String IUD_BULK = "B";
	String IUD_DELETE = "D";
	String IUD_UPDATE = "U";
	String IUD_INSERT = "I";

	// Variables
	String FILEPATH = "FILEPATH";
	String FILENAME = "FILENAME";
	String FILEBODY = "FILEBODY";
	String FILESIZE = "FILESIZE";
	String FILEDATE = "FILEDATE";

}
