/*
 * Reads the listing files written by the scan step and feeds the queue, one source at a time. A
 * bulk job queues every listed file with no change tag. An incremental job runs one shared
 * DiffAlgorithm over the previous listing in index and the new one in temp, and queues only the
 * changes.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.FileSystemJob;
import com.alsarel.connector.util.ConnectorUtils;
import com.alsarel.connector.util.RollingReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemFeeder implements Feeder {
	private static final Logger log = LoggerFactory.getLogger(FileSystemFeeder.class);

	private FileSystemJob job = null;
	private BlockingQueue<Map<Object, Object>> queue = null;
	private DiffAlgorithm algorithm = null;

	private int totalCount = UNKNOWN;
	private int feedCount = 0;

	public FileSystemFeeder(FileSystemJob job, BlockingQueue<Map<Object, Object>> queue) {
		this.job = job;
		this.queue = queue;
	}

	@Override
	public void run() {
		for (int i = 0; i < job.getSources().size(); i++) {
			RollingReader reader = null;
			try {
				reader = new RollingReader();
				reader.setFile(getScanFileName(job.getTarget(), i, true));
				if (job.isBulk()) {
					executeBatch(reader);
				} else {
					executeIncremental(reader, i);
				}
			} catch (Exception ex) {
				// A failure on one source is logged and passed to ConnectorUtils.exit; the reader
				// is closed either way.
				log.error("", ex);
				ConnectorUtils.exit(FileSystemFeeder.class, ex);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	@Override
	public int getTotalCount() {
		return this.totalCount;
	}

	@Override
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getFeedCount() {
		// In incremental mode the counts come from the shared DiffAlgorithm; feedCount here is
		// raised only by bulk feeding.
		return this.algorithm == null ? feedCount : algorithm.getFeedCount();
	}
	
	public int getFetchCount() {
		return this.algorithm == null ? feedCount : algorithm.getFetchCount();
	}

	@Override
	public void after() throws Exception {
	}

	/**
	 * Example: target "/data/job", iSource 2 and temp true give "/data/job/temp/FL-2" where the
	 * separator is '/'.
	 */
	public static String getScanFileName(String target, int iSource, boolean temp) {
		return new StringBuilder(target).append(File.separator).append(temp ? "temp" : "index").append(File.separator).append("FL").append('-').append(iSource).toString();
	}

	private void executeBatch(RollingReader reader) throws IOException, InterruptedException {
		String line = null;
		String path = null;

		// Each file line is paired with the most recent header above it, the directory the scanner
		// listed it under.
		while ((line = reader.readLine()) != null) {
			if (isDirectory(line))
				path = line;
			else {
				queue.put(ValueFactory.getValues(null, path, line));
				feedCount++;
			}
		}
	}

	private void executeIncremental(RollingReader revised, int iSource) throws IOException, InterruptedException {
		RollingReader original = null;
		try {
			original = new RollingReader();
			original.setFile(getScanFileName(job.getTarget(), iSource, false));
			// One DiffAlgorithm serves every source, so the counts reported afterwards cover them
			// all.
			if (algorithm == null)
				algorithm = new DiffAlgorithm(queue);
			algorithm.diff(original, revised);
		} finally {
			if (original != null) {
				original.close();
			}
		}
	}

	/**
	 * Header lines start with a path and file lines with a tab; the line must be non-empty.
	 */
	private static boolean isDirectory(String str) {
		return !(str.charAt(0) == '\t');
	}
}
