/*
 * Scans a source tree with java.nio and writes the same listing format as the File-based scan it
 * overrides: a header line per directory, then a tab-separated name, size and modification-time
 * line per file. A stack drives a depth-first walk. A directory's entries are all gathered and its
 * stream closed before its files are written and its accepted subdirectories pushed. Attributes
 * are taken from the entry itself when it carries them, saving a separate read per file.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.job.FileSystemJob;
import com.alsarel.connector.util.RollingWriter;
import com.alsarel.connector.util.Utils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.nio.fs.BasicFileAttributesHolder;

public class FastFileSystemConnectorManager extends FileSystemConnectorManager {
	private static Logger log = LoggerFactory.getLogger(FastFileSystemConnectorManager.class);

	protected int scan(RollingWriter writer, String source) throws IOException {
		Stack<Path> stack = new Stack<Path>();
		stack.push(Paths.get(source));
		return scan(writer, stack);
	}

	private int scan(RollingWriter writer, Stack<Path> stack) throws IOException {
		FileSystemJob fjob = (FileSystemJob) job;

		boolean canUseCached = true;

		String path = null;
		int count = 0;

		while (!stack.isEmpty()) {
			Path dir = stack.pop();
			path = dir.toString();
			// The header is written before listing, so an unreadable directory still appears, with
			// no files under it.
			writer.writeln(path);

			if (verbose)
				System.out.print("\r" + Utils.abbreviate(path, CONSOLE_WIDTH));

			DirectoryStream<Path> stream = newDirectoryStream(dir);
			if (stream != null) {
				List<Path> dirs = new ArrayList<Path>();
				List<NioFile> pairs = new ArrayList<NioFile>();

				try {
					for (Path file : stream) {
						try {
							BasicFileAttributes attrs = getAttributes(file, canUseCached);
							// Anything not reported as a directory is listed as a file;
							// subdirectories rejected by the job's accept test are neither listed
							// nor walked.
							if (attrs.isDirectory()) {
								if (fjob.accept(file.getFileName().toString())) {
									dirs.add(file);
								}
							} else {
								pairs.add(new NioFile(file, attrs));
							}
						} catch (AccessDeniedException | NoSuchFileException ex) {
							// A file that is denied or was removed since it was listed is skipped.
							warn(ex);
						}
					}
				} finally {
					// The stream is closed before the subdirectories are pushed, also when the
					// loop above throws.
					stream.close();
				}

				if (CollectionUtils.isNotEmpty(pairs)) {
					Collections.sort(pairs);

					for (NioFile pair : pairs) {
						count++;
						writer.writeln('\t' + pair.getName() + '\t' + pair.length() + '\t' + pair.lastModified());
					}
				}

				if (CollectionUtils.isNotEmpty(dirs)) {
					// Pushing in descending order makes the stack pop the smallest name first, so
					// siblings are visited in ascending order and each subtree finishes before the
					// next sibling starts.
					Collections.sort(dirs, Collections.reverseOrder());

					for (Path file : dirs)
						stack.push(file);
				}
			}
		}

		if (verbose)
			System.out.print("\r");

		return count;
	}

	/**
	 * Returns null for a directory that cannot be opened for lack of access, after a warning;
	 * other I/O errors propagate.
	 */
	private DirectoryStream<Path> newDirectoryStream(Path dir) throws IOException {
		try {
			return Files.newDirectoryStream(dir);
		} catch (AccessDeniedException ex) {
			warn(ex);
		}

		return null;
	}

	private BasicFileAttributes getAttributes(Path file, boolean canUseCached) throws IOException {
		// Cached attributes are used only when the path carries them and no security manager is
		// installed; otherwise, or when none are cached, they are read without following links.
		if (canUseCached && file instanceof BasicFileAttributesHolder && System.getSecurityManager() == null) {
			BasicFileAttributes cached = ((BasicFileAttributesHolder) file).get();
			if (cached != null)
				return cached;
		}

		return Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
	}

	private void warn(Throwable e) {
		if (verbose)
			System.out.println("\r" + e);

		log.warn("{}: {}", e.getClass().getName(), e.getMessage());
	}

	/**
	 * Pairs a file path with its attributes and orders by path, so the files under one directory
	 * are written in path order.
	 */
	static class NioFile implements Comparable<NioFile> {
		final Path file;
		final BasicFileAttributes attrs;

		NioFile(Path file, BasicFileAttributes attrs) {
			this.file = file;
			this.attrs = attrs;
		}

		public boolean isDirectory() {
			return attrs.isDirectory();
		}

		public String getName() {
			return file.getFileName().toString();
		}

		public long length() {
			return attrs.size();
		}

		public long lastModified() {
			return attrs.lastModifiedTime().toMillis();
		}

		public int compareTo(NioFile o) {
			return this.file.compareTo(o.file);
		}
	}
}
