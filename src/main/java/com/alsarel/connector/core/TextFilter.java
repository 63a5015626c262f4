package com.alsarel.connector.core;

import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * A text filter module: its address and charset, and the file name filters that decide which
 * files it is asked to filter.
 */
public class TextFilter {

	private String name;
	private String address;
	private String charset;

	private FilenameFilter accepted;
	private FilenameFilter denied;

	public TextFilter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setAcceptedFilenameFilter(FilenameFilter filter) {
		this.accepted = filter;
	}

	public void setDeniedFilenameFilter(FilenameFilter filter) {
		this.denied = filter;
	}

	/**
	 * Decides by file name: allowed when there is no accepted filter or it accepts the name, and
	 * refused when the denied filter accepts it.
	 */
	public boolean accept(String path) {
		// Only the name part of the path is matched, and both filters receive a null directory.
		String filename = FilenameUtils.getName(path);

		if (accepted != null && !accepted.accept(null, filename)) {
			return false;
		}

		// The denied filter wins, so a name that both filters accept is refused.
		return denied == null || !denied.accept(null, filename);
	}
}
