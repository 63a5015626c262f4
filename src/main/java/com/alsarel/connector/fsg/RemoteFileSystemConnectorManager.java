/*
 * Scans a directory tree on a remote host instead of the local disk. Each directory is listed by
 * sending an ls command through an RTM client, and the JSON reply is read as an array of maps with
 * type, name, length and lastModified keys. The walk, listing format and ordering match the local
 * scanner, with paths kept in forward-slash form.
 */
package com.alsarel.connector.fsg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsarel.connector.job.RemoteFileSystemJob;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.job.parser.RemoteFileSystemJobParser;
import com.alsarel.connector.util.RollingWriter;
import com.alsarel.connector.util.Utils;
import com.alsarel.rtm.client.RTMClient;
import com.alsarel.rtm.rmi.TcpConnectionSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RemoteFileSystemConnectorManager extends FileSystemConnectorManager {
	private static final char UNIX_SEPARATOR = '/';

	protected JobParser getParser() {
		return new RemoteFileSystemJobParser();
	}

	protected int scan(RollingWriter writer, String source) throws IOException {
		Stack<String> stack = new Stack<String>();
		// The source is normalized to forward slashes, and child paths are built by appending '/'
		// and the entry name.
		stack.push(FilenameUtils.normalize(source, true));
		return scan(writer, stack);
	}

	private int scan(RollingWriter writer, Stack<String> stack) throws IOException {
		RemoteFileSystemJob rfJob = (RemoteFileSystemJob) job;

		int count = 0;

		while (!stack.isEmpty()) {
			String dir = stack.pop();
			writer.writeln(dir);
			if (verbose)
				System.out.print("\r" + Utils.abbreviate(dir, CONSOLE_WIDTH));

			Map<String, String>[] found = scanDir(dir);
			if (ArrayUtils.isNotEmpty(found)) {
				Arrays.sort(found, comparator);

				for (Map<String, String> file : found) {
					// Only type "d" counts as a directory; length and lastModified are written as
					// the strings the reply holds.
					if (StringUtils.equals(MapUtils.getString(file, "type"), "d")) {
						String name = MapUtils.getString(file, "name");
						if (rfJob.accept(name)) {
							stack.push(dir + UNIX_SEPARATOR + name);
						}
					} else {
						count++;
						writer.writeln(TAB + MapUtils.getString(file, "name") + TAB + MapUtils.getString(file, "length") + TAB + MapUtils.getString(file, "lastModified"));
					}
				}
			}
		}

		if (verbose)
			System.out.print("\r");

		return count;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String>[] scanDir(String dir) throws IOException {
		RemoteFileSystemJob rfJob = (RemoteFileSystemJob) job;

		// A new client and connection source are created for every directory listed.
		RTMClient client = new RTMClient();
		client.setConnectionSource(new TcpConnectionSource(rfJob.getRtmUrl(), rfJob.getRtmPort()));

		String result = client.execute("ls " + quote(dir), new Object[0]);

		return new ObjectMapper().readValue(result, Map[].class);
	}

	/**
	 * Wraps the value in double quotes and puts a backslash before each double quote, backslash,
	 * dollar sign and backquote, so a$b becomes "a\$b"; null becomes the quoted text null.
	 */
	public static String quote(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\' || c == '$' || c == '`')
				sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static Comparator<Map<String, String>> comparator = new Comparator<Map<String, String>>() {
		public int compare(Map<String, String> o1, Map<String, String> o2) {
			if (StringUtils.equals(MapUtils.getString(o1, "type"), "d")) {
				// Directories sort first in descending name order, matching the local scanner so
				// the stack pops them in ascending order; an entry typed neither "d" nor "f" is
				// listed as a file and sorts among the files by name.
				return StringUtils.equals(MapUtils.getString(o2, "type"), "d") ? MapUtils.getString(o2, "name").compareTo(MapUtils.getString(o1, "name")) : -1;
			} else {
				return StringUtils.equals(MapUtils.getString(o2, "type"), "d") ? 1 : MapUtils.getString(o1, "name").compareTo(MapUtils.getString(o2, "name"));
			}
		}
	};
}
