/*
 * Filename filter that accepts names whose text after the last dot matches, ignoring case, one of
 * a comma-separated list of extensions; a null or empty list accepts every name.
 */
package com.alsarel.connector.filefilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 입력된 확장자와 일치하는 파일만 걸러주는 필터
 *
 */


public class FileExtensionFilter implements FilenameFilter {
	public static final char EXTENSION_SEPARATOR = '.';
	private Set<String> extensions;

	public FileExtensionFilter(String extensions) {
		extensions = StringUtils.deleteWhitespace(extensions);
		// Whitespace is removed before splitting and empty tokens are kept. So "TXT, csv," gives
		// txt, csv and an empty extension, and the empty one accepts names with no dot or ending
		// in a dot.
		String[] exts = StringUtils.splitPreserveAllTokens(extensions, ',');
		if (ArrayUtils.isNotEmpty(exts)) {
			this.extensions = new HashSet<String>(exts.length);
			for (String ext : exts) {
				 this.extensions.add(ext.toLowerCase());
			}
		}
	}
	
	@Override
    public boolean accept(File dir, String name) {
		if (extensions == null) {
			return true;
		}
		String ext = getExtension(name);
		return extensions.contains(ext.toLowerCase());
	}
	
	private static String getExtension(String name) {
		int index = name.lastIndexOf(EXTENSION_SEPARATOR);
		if (index == -1) {
			return "";
		}
		return name.substring(index + 1);
	}
}
