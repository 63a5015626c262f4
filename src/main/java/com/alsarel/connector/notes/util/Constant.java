/*
 * Shared string keys: underscore-prefixed names for reserved fields and document or database
 * properties, a dash-wrapped marker, and text labels for ACL access levels.
 */
package com.alsarel.connector.notes.util;

public interface Constant {

    String RESERVED_ACCESS_LEVEL = "_ACCESSLEVEL";
    String RESERVED_CREATED = "_CREATED";
    String RESERVED_CREATED_NORMAL = "_CREATEDNORMAL";
    /**
     * Dotted names group related values under one prefix: here the database name, path and title,
     * and below the attachment data, name and path.
     */
    String RESERVED_DATABASE = "_DATABASE.NAME";
    String RESERVED_DATABASE_PATH = "_DATABASE.PATH";
    String RESERVED_DATABASE_TITLE = "_DATABASE.TITLE";
    String RESERVED_DEFAULT_ACCESS_LEVEL = "_DEFAULTACCESSLEVEL";
    String RESERVED_DOCID = "_DOCID";
    String RESERVED_LASTMODIFIED = "_LASTMODIFIED";
    String RESERVED_NAME = "_NAME";
    String RESERVED_NOTEID = "_NOTEID";
    String RESERVED_PARENTPK = "_PARENTPK";
    String RESERVED_PK = "_PK";
    String RESERVED_VIEW = "_VIEW";
    String RESERVED_FIELD = "_FIELD";
    String RESERVED_ACL = "_ACL";
    String RESERVED_UNIQUEID = "_UNIQUEID";

	String RESERVED_ATTACHMENT_DATA = "_ATTACHMENT.DATA";
	String RESERVED_ATTACHMENT_NAME = "_ATTACHMENT.NAME";
	String RESERVED_ATTACHMENT_PATH = "_ATTACHMENT.PATH";

	String RESERVED_ROLES = "_ROLES";
	String RESERVED_IUD = "-IUD-";

	/**
	 * The levels are listed from no access up to manager, and each has the same LNACLLEVEL prefix.
	 */
	String ACLLEVEL_NO_ACCESS	= "LNACLLEVEL_NO_ACCESS";
	String ACLLEVEL_DEPOSITOR	= "LNACLLEVEL_DEPOSITOR";
	String ACLLEVEL_READER	= "LNACLLEVEL_READER";
	String ACLLEVEL_AUTHOR	= "LNACLLEVEL_AUTHOR";
	String ACLLEVEL_EDITOR	= "LNACLLEVEL_EDITOR";
	String ACLLEVEL_DESIGNER	= "LNACLLEVEL_DESIGNER";
	String ACLLEVEL_MANAGER	= "LNACLLEVEL_MANAGER";
}
