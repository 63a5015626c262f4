/*
 * Serializable value object pairing a document's primary key and universal ID with a last-modified
 * time stored as a long.
 */
package com.alsarel.connector.notes.vo;

import java.io.Serializable;

public class NotesInfoV implements Serializable {

	private static final long serialVersionUID = 795767870477611398L;
	private String primaryKey;
	private String universalID;
	/**
	 * Because this is a primitive, an unset time reads as 0.
	 */
	private long lastModified;

	public String getPrimaryKey() {
		return primaryKey;
	}
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}
	public String getUniversalID() {
		return universalID;
	}
	public void setUniversalID(String universalID) {
		this.universalID = universalID;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
