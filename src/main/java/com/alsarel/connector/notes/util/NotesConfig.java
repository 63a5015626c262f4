/*
 * Mutable settings holder for one Notes job, covering connection, view and formula, filters,
 * separator and paging limits. It is filled through setters and then read by the rest of the
 * connector. The string setters normalize their input: include and exclude lists are split on
 * commas with backslashes turned into forward slashes, and the IIOP flag is parsed from text.
 */
package com.alsarel.connector.notes.util;

import com.alsarel.connector.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

public class NotesConfig {

	private String server;
	private String username;
	private String password;
	private String viewName;
	private String formula;
	private String primaryColumn;
	/**
	 * Default field separator, kept unless the job file supplies a separator string.
	 */
	private String separator = "|";
	private String tempDir;
	private String datePattern;
	private String[] includes;
	private String[] excludes;
	private String[] fieldNames;
	/**
	 * The defaults of 1024 and 0 survive whenever the setters below receive zero or a negative
	 * number.
	 */
	private int fetchSize = 1024;
	private int limitCount = 0;
	private boolean needCount = false;
	private boolean skip = false;
	private boolean iiop = false;

    public boolean isIiop() {
        return iiop;
    }

    public void setIiop(boolean iiop) {
        this.iiop = iiop;
    }

    public void setIiop(String iiop) {
        this.iiop = Boolean.parseBoolean(iiop);
    }

    /**
     * Uses the argument, not the iiop field: passing true returns null whatever server is set.
     */
    public String getServer(boolean iiop) {
        return iiop ? null : server;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
		this.server = server;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getPrimaryColumn() {
		return primaryColumn;
	}

	public void setPrimaryColumn(String primaryColumn) {
		this.primaryColumn = primaryColumn;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String pattern) {
		this.datePattern = pattern;
	}

	public String[] getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		// The split result is converted in place, so an entry db\a.nsf becomes db/a.nsf.
		this.includes = separatorsToUnix(Utils.splitByComma(includes));
	}

	public String[] getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = separatorsToUnix(Utils.splitByComma(excludes));
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int size) {
		// A non-positive size is ignored, so once a size is set the fetch size can never drop
		// below 1.
		if (size > 0)
			this.fetchSize = size;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int count) {
		// Likewise, 0 cannot be restored after a positive limit has been set.
		if (count > 0)
			this.limitCount = count;
	}

	public boolean needCount() {
		return this.needCount;
	}

	public void needCount(boolean needCount) {
		this.needCount = needCount;
	}

	/**
	 * 인덱스 대상이 NSF만으로 지정되었는지 확인함.
	 */
	public boolean includeNSFOnly() {
		// Null or empty includes count as not NSF-only.
		if (ArrayUtils.isEmpty(this.includes))
			return false;
		for(String db : this.includes) {
			// The suffix test is case-sensitive, so an entry ending in .NSF makes the method
			// return false.
			if (db.endsWith(".nsf") == false) {
				return false;
			}
		}
		return true;
	}

	private static String[] separatorsToUnix(String array[]) {
		// Null or empty arrays are returned as they are. Otherwise the caller's own array is
		// rewritten.
		if (ArrayUtils.isNotEmpty(array)) {
			for (int i = 0; i < array.length; i++)
				array[i] = FilenameUtils.separatorsToUnix(array[i]);
		}
		return array;
	}

}
