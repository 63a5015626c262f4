/*
 * Compares the previous scan listing with the new one and puts one value map per changed file on a
 * shared queue: "I" for an inserted file, "U" for a file whose size or date changed, and "D" for a
 * removed file. Both listings hold directory header lines, each followed by tab-led file lines, in
 * the same depth-first order with files sorted by name. diff checks that both start at the same
 * root. processCommons then walks both streams in step, and processOldies and processNewbies drain
 * whichever stream is left.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.util.RollingReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffAlgorithm {
	private static Logger log = LoggerFactory.getLogger(DiffAlgorithm.class);

	private BlockingQueue<Map<Object, Object>> queue = null;

	private RollingReader original;
	private RollingReader rev;
	private String opath;
	private String rpath;
	private String oline;
	private String rline;
	
	/**
	 * Counts entries present in the new listing (unchanged, updated or inserted), while feedCount
	 * counts only queued maps, so a delete raises feedCount alone and an unchanged file raises
	 * fetchCount alone.
	 */
	private int fetchCount = 0;
	private int feedCount = 0;

	public DiffAlgorithm(BlockingQueue<Map<Object, Object>> queue) {
		this.queue = queue;
	}
	
	public int getFetchCount() {
		return fetchCount;
	}
	
	public int getFeedCount() {
		return feedCount;
	}

	public void diff(RollingReader org, RollingReader rev) throws IOException, InterruptedException {
		original = org;
		this.rev = rev;
		opath = org.readLine();
		rpath = rev.readLine();
		// The first line of each listing must be the same root directory header; a null, a file
		// line or a different root fails here.
		if (opath == null || !isDirectory(opath) || !opath.equals(rpath))
			throw new IllegalStateException("\"" + opath + "\" does not match \"" + rpath + "\"");

		oline = org.readLine();
		rline = rev.readLine();
		processCommons();
		processOldies();
		processNewbies();
	}

	private void processCommons() throws IOException, InterruptedException {
		int c = 0;
		while (oline != null && rline != null) {
			if (isDirectory(oline)) {
				opath = oline;
				if (isDirectory(rline)) {
					rpath = rline;
					// Directory headers are compared in the scanners' depth-first order, where the
					// separator sorts first; the side with the smaller name is the one that lacks
					// the other's directory and is advanced alone.
					if ((c = comparePaths(oline, rline)) == 0) {
						oline = original.readLine();
						rline = rev.readLine();
					} else if (c > 0) {
						log.debug("Directory '{}' was created.", rpath);
						rline = rev.readLine();
					} else {
						log.debug("Directory '{}' was removed.", opath);
						oline = original.readLine();
					}
				} else {
					// The original side has moved on to its next directory, so the revised files
					// still under rpath have no counterpart and are inserts.
					fetchCount++;
					queue.put(ValueFactory.getValues("I", rpath, rline));
					feedCount++;
					rline = rev.readLine();
				}
			} else if (isDirectory(rline)) {
				rpath = rline;
				// Mirror case: the revised side left this directory first, so the original files
				// still under opath are deletes.
				queue.put(ValueFactory.getValues("D", opath, oline));
				feedCount++;
				oline = original.readLine();
			} else if ((c = oline.compareTo(rline)) == 0) {
				fetchCount++;
				oline = original.readLine();
				rline = rev.readLine();
			} else {
				diffFile();
			}
		}
	}

	private void processOldies() throws IOException, InterruptedException {
		while (oline != null) {
			if (isDirectory(oline)) {
				opath = oline;
			}
			else {
				queue.put(ValueFactory.getValues("D", opath, oline));
				feedCount++;
			}
			oline = original.readLine();
		}
	}

	private void processNewbies() throws IOException, InterruptedException {
		while (rline != null) {
			if (isDirectory(rline)) {
				rpath = rline;
			}
			else {
				fetchCount++;
				queue.put(ValueFactory.getValues("I", rpath, rline));
				feedCount++;
			}
			rline = rev.readLine();
		}
	}

	/**
	 * The lines differ, so the names decide. Equal names queue an update with the revised values.
	 * Otherwise the smaller name is missing from the other side: original "\ta.txt\t10\t1000"
	 * against revised "\tb.txt\t5\t2000" gives "a.txt" < "b.txt", so a.txt is queued as deleted
	 * and only the original advances.
	 */
	private void diffFile() throws IOException, InterruptedException {
		String[] of = StringUtils.split(oline, '\t');
		String[] rf = StringUtils.split(rline, '\t');
		if (of.length != 3 || rf.length != 3)
			throw new IllegalStateException("Invalid format:\n" + oline + "\n" + rline);

		int c = of[0].compareTo(rf[0]);
		if (c == 0) {
			fetchCount++;
			queue.put(ValueFactory.getValues("U", rpath, rline));
			feedCount++;
			oline = original.readLine();
			rline = rev.readLine();
		} else {
			if (c > 0) {
				fetchCount++;
				queue.put(ValueFactory.getValues("I", rpath, rline));
				feedCount++;
				rline = rev.readLine();
			} else {
				queue.put(ValueFactory.getValues("D", opath, oline));
				feedCount++;
				oline = original.readLine();
			}
		}
	}

	/**
	 * Example: "/x/a/b" against "/x/a-b" becomes "\0x\0a\0b" against "\0x\0a-b", and '\0' sorts
	 * before '-', so /x/a/b comes first, as the scanners visit a's child before the sibling a-b.
	 */
	private static int comparePaths(String path1, String path2) {
		return path1.replace(File.separatorChar, '\0').replace('/', '\0').compareTo(path2.replace(File.separatorChar, '\0').replace('/', '\0'));
	}

	private static boolean isDirectory(String str) {
		return str.charAt(0) != '\t';
	}
}
