/*
 * Walks each source path depth-first and puts one map per accepted file onto the shared blocking
 * queue, with the `File` stored under the key "FILE" for the publishers to read. Directories are
 * explored with an explicit stack, and file names are filtered by the job. Any failure is logged
 * and passed to `ConnectorUtils.exit`.
 */
package com.alsarel.connector.xml;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.XMLJob;
import com.alsarel.connector.util.ConnectorUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLFeeder implements Feeder {

	private static Logger log = LoggerFactory.getLogger(XMLFeeder.class);

	private XMLJob job;
	private BlockingQueue<Map<Object, Object>> queue = null;

	private int totalCount = UNKNOWN;
	private int feedCount = 0;

	public XMLFeeder(XMLJob job, BlockingQueue<Map<Object, Object>> queue) {
		this.job = job;
		this.queue = queue;
	}

	@Override
	public void run() {
		try {
			List<String> sources = job.getSources();
			// The scan does not count files ahead of time, so the total stays at -1 for the whole
			// run.
			totalCount = -1;
			for (String source : sources) {
				// Each source gets a fresh stack, so sources are fully scanned one after another
				// in list order.
				Stack<File> stack = new Stack<File>();
				stack.push(new File(source));
				scan(stack);
			}
		} catch (Exception e) {
			log.error("", e);
			ConnectorUtils.exit(XMLFeeder.class, e);
		}
	}

	@Override
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getFeedCount() {
		return feedCount;
	}

	/**
	 * Every file is queued as soon as it is found, so the fetch count is the same as the feed
	 * count.
	 */
	@Override
	public int getFetchCount() {
		return feedCount;
	}

	@Override
	public void after() throws Exception {
	}

	private void scan(Stack<File> stack) throws InterruptedException {
		while (!stack.isEmpty()) {
			File dir = stack.pop();
			File[] found = dir.listFiles();
			// An unreadable directory lists nothing.
			if (found == null)
				continue;
			// Files in a directory are queued oldest-modified first. Subdirectories are pushed in
			// that same order and popped in reverse, so if `a` is older than `b`, `b` is scanned
			// before `a`.
			Arrays.sort(found, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
			for (File file : found) {
				if (file.isDirectory()) {
					stack.push(file);
				} else if (job.accept(file.getName())) {
					Map<Object, Object> values = new HashMap<Object, Object>();
					values.put("FILE", file);
					// `put` blocks while the queue is full, which paces the scan to the
					// publishers. An interrupt propagates up to `run` and ends the connector.
					queue.put(values);
					feedCount++;
				}
			}
		}
	}
}
