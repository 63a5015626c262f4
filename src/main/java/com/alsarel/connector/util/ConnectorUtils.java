/*
 * Sorts files from a directory's online folder into bulk, insert, update or delete subfolders by
 * name prefix, renaming each with the current formatted date. Empty files are deleted instead, and
 * files with no known prefix or an unexpected name shape stay in place. Every I/O failure here is
 * ignored. exit prints the failure and ends the JVM with status 2.
 */
package com.alsarel.connector.util;

import com.alsarel.connector.core.Constant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ConnectorUtils implements Constant {
	public static void exit(Class<?> clazz, Throwable e) {
		System.out.println("Failed to execute " + clazz.getSimpleName() + ".\n Reason: " + e);
		System.exit(2);
	}

	public static void moveOnlineFiles(File directory) {
		File srcDir = new File(directory, "online");
		File[] srcFiles = srcDir.listFiles();
		
		if (srcFiles != null && srcFiles.length > 0) {
			for (File srcFile : srcFiles) {
				// A zero-length file is deleted rather than moved, and a failed delete leaves it
				// for the next run.
				if (srcFile.length() == 0L) {
					try {
						FileUtils.forceDelete(srcFile);
					} catch (IOException e) { }
				} else {
					String srcFileName = srcFile.getName();
					File destDir = getDestDirectory(directory, srcFileName);
					
					if (destDir != null) {
						String destFileName = getDestFileName(srcFile);
						
						if (destFileName != null) {
							File destFile = new File(destDir, destFileName);

							try {
								Utils.moveFile(srcFile, destFile);
							} catch (IOException e) { }
						}
					}
				}
			}
		}
	}

	/**
	 * A file named "B-abc.123.xml" splits into "B-abc", "123" and "xml" and becomes
	 * "abc-<date>-123.xml". StringUtils.split drops empty tokens, so "B-a..xml" has two tokens and
	 * returns null.
	 */
	private static String getDestFileName(File file) {
		String filename = file.getName();
		String[] tokens = StringUtils.split(filename, '.');
		
		if (tokens.length == 3) {
			long millis = System.currentTimeMillis();
			
			// substring(2) strips the two-character prefix such as "B-".
			return new StringBuffer(tokens[0].substring(2))
				.append('-')
				.append(Utils.formatDateSimple(millis))
				.append('-')
				.append(tokens[1])
				.append('.')
				.append(tokens[2]) // extension
				.toString();
		}
		
		return null;
	}

	private static File getDestDirectory(File directory, String filename) {
		// Prefixes are matched case-sensitively, and the file name is only checked for its first
		// two characters.
		if (filename.startsWith("B-")) {
			return new File(directory, "bulk");
		} else if (filename.startsWith("I-")) {
			return new File(directory, "insert");
		} else if (filename.startsWith("U-")) {
			return new File(directory, "update");
		} else if (filename.startsWith("D-")) {
			return new File(directory, "delete");
		}
		
		return null;
	}

}
