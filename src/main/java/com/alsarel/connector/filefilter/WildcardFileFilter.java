package com.alsarel.connector.filefilter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Filters wildcards a common naming pattern
 * <code>
 * *.txt              ends with   s
 * a.*                starts with p
 * *etch*             contains    c
 * </code>
 * 
 */
public class WildcardFileFilter implements FilenameFilter {
	public static final char PREFIX    = 'p';   // starts with
	public static final char SUFFIX    = 's';   // ends with
	public static final char CONTAINS  = 'c';   // contains
	public static final char EQUALS    = 'e';   // equals to
	
	private final String[] wildcards;
	private final char[] matchers;
	
	/**
	 * Construct a file filter for comma delimited wildcards.
	 * @param wildcards
	 *            the comma delimited wildcards, "*.txt", "a*", "*etch*", ... etc.
	 * @throws IllegalArgumentException
	 *             if the wildcards is null
	 */
	public WildcardFileFilter(String wildcards) {
		if (wildcards == null) {
			throw new IllegalArgumentException("The wildcards must not be null");
		}
		// Empty tokens are dropped, so ",," gives no patterns and accept always returns false.
		String[] wcs = StringUtils.split(wildcards, ',');
		int sz = wcs.length;
		this.wildcards = new String[sz];
		this.matchers = new char[sz];
		for (int i = 0; i < sz; i++) {
			String pattern = StringUtils.trim(wcs[i]);
			// A leading '*' means the name must end with the rest, and a trailing '*' means it
			// must start with it.
			boolean suffix = pattern.startsWith("*");
			boolean prefix = pattern.endsWith("*");
			// Both give CONTAINS, leading only gives SUFFIX, trailing only gives PREFIX, none
			// gives EQUALS.
			this.matchers[i] = suffix ? prefix ? CONTAINS : SUFFIX : prefix ? PREFIX : EQUALS;
			// Only outer stars are removed; an inner '*' is matched as a literal character.
			this.wildcards[i] = StringUtils.strip(pattern, "*");
		}
	}
	
	/**
	 * 
	 * @param matcher
	 *            the matcher applied to every wildcard
	 * @param wildcards
	 *            the comma delimited wildcards
	 * @throws IllegalArgumentException
	 *             if the wildcards is null
	 */
	public WildcardFileFilter(char matcher, String wildcards) {
		if (wildcards == null) {
			throw new IllegalArgumentException("The wildcards must not be null");
		}
		String[] wcs = StringUtils.split(wildcards, ',');
		int sz = wcs.length;
		this.wildcards = new String[sz];
		this.matchers = new char[sz];
		for (int i = 0; i < sz; i++) {
			// Stars are not stripped here, so the given matcher applies to the literal text.
			this.wildcards[i] = StringUtils.trim(wcs[i]);
			this.matchers[i] = matcher;
		}
	}
	
	/**
	 * Checks to see if the filename matches one of the wildcards.
	 * This implementation checks to see if the filename matches any one of the wildcards.
	 * @param dir
	 *            the file directory (ignored)
	 * @param name
	 *            the filename
	 * @return true if the filename matches one of the wildcards
	 */
	@Override
	public boolean accept(File dir, String name) {
		for (int i = 0; i < wildcards.length; i++) {
			// All checks ignore case; the first matching pattern wins.
			switch (matchers[i]) {
			case CONTAINS:
				if (StringUtils.containsIgnoreCase(name, wildcards[i])) {
					return true;
				}
				break;
			case PREFIX:
				if (IOCase.INSENSITIVE.checkStartsWith(name, wildcards[i])) {
					return true;
				}
				break;
			case SUFFIX:
				if (IOCase.INSENSITIVE.checkEndsWith(name, wildcards[i])) {
					return true;
				}
				break;
			// EQUALS and any unknown matcher char both fall through to an exact comparison.
			default:
				if (StringUtils.equalsIgnoreCase(name, wildcards[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Provide a String representation of this file filter.
	 * @return a String representation
	 */
	@Override
    public String toString() {
		// Rebuilds patterns in their comma-separated form, e.g. "*.txt,a*".
		StringBuilder buffer = new StringBuilder();
		if (ArrayUtils.isNotEmpty(wildcards)) {
			for (int i = 0; i < wildcards.length; i++) {
				if (i > 0) {
					buffer.append(',');
				}
				if (this.matchers[i] == PREFIX) {
					buffer.append(wildcards[i]).append('*');
				} else if (this.matchers[i] == SUFFIX) {
					buffer.append('*').append(wildcards[i]);
				} else if (this.matchers[i] == CONTAINS) {
					buffer.append('*').append(wildcards[i]).append('*');
				} else {
					buffer.append(wildcards[i]);
				}
			}
		}
		return buffer.toString();
	}
}
