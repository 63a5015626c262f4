/*
 * Runs a file-system job. The scan step writes one listing file per source into the target's temp
 * directory and records the total file count. One FileSystemFeeder then turns the listings into
 * value maps on the shared queue, and a pool of FileSystemPublisher threads consumes them. The
 * scanOnly option stops after scanning and dumpOnly skips scanning. After publishing, temp is
 * handed to Utils.renameDirectory with the name index. Subclasses replace the protected
 * scan(writer, source) to walk other trees, while this class keeps the listing and counting steps.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.FileSystemJob;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.parser.FileSystemJobParser;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.RollingWriter;
import com.alsarel.connector.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class FileSystemConnectorManager extends ConnectorManager {
	static final int CONSOLE_WIDTH = 60;
	static final char TAB = '\t';
	private static final String[] FCDIRS = { "temp", "index" };

	public void init(String type, String jobId, String mode) throws Exception {
		super.init(type, jobId, mode);

		// A single feeder reads every source in turn, so queue order follows source order.
		feeders = new Feeder[1];
		feeders[0] = new FileSystemFeeder((FileSystemJob) job, queue);

		newPublishers((FileSystemJob) job);
	}

	protected JobParser getParser() {
		return new FileSystemJobParser();
	}

	public void start() throws Exception {
		if (Config.hasOption("scanOnly")) {
			prepareTarget(new File(job.getTarget()), FCDIRS);
			scan();
		} else {
			super.start();
		}
	}

	protected void before(Properties props) throws Exception {
		super.before(props);

		if (Config.hasOption("dumpOnly")) {
			feeders[0].setTotalCount(-1);
			// The total stays -1 unless the job is bulk and the count file holds a parsable
			// number; any read or parse failure is ignored.
			if (job.isBulk()) {
				try {
					String count = FileUtils.readFileToString(getCountFile());
					feeders[0].setTotalCount(Integer.parseInt(count));
				} catch (Exception ex) {
				}
			}
		} else {
			prepareTarget(new File(job.getTarget()), FCDIRS);
			scan();
		}
	}

	protected void after() throws Exception {
		super.after();

		Utils.renameDirectory(job.getTargetDir(), "temp", "index");
	}

	protected void newPublishers(Job job) throws Exception {
		Normalizer normalizer = new FileSystemNormalizer(this.scriptRunner, needFilter(job.getDataMappingInfo()));

		// One publisher per configured thread; all share the queue and one normalizer.
		publishers = new Publisher[job.getThreadCount()];
		for (int i = 0; i < publishers.length; i++)
			publishers[i] = new FileSystemPublisher(job, queue, normalizer);
	}

	/**
	 * Body extraction is wanted when a FILEBODY mapping exists without methods, or, with no such
	 * mapping, when FILEBODY is among the column names.
	 */
	protected boolean needFilter(DataMappingInfo dmi) {
		DataMapping mapping = dmi.getMappingByColumnName("FILEBODY");
		if (mapping != null)
			return mapping.getMethods() == null;
		
		return ArrayUtils.contains(dmi.findColumnNames(), "FILEBODY");
	}

	private void scan() throws IOException {
		List<String> sources = ((FileSystemJob) job).getSources();

		int totalCount = 0;
		// Source i is written to temp/FL-i, the name the feeder opens for the same index; the
		// writer is closed even when a scan fails.
		for (int i = 0; i < sources.size(); i++) {
			RollingWriter writer = null;
			try {
				writer = new RollingWriter();
				writer.setFile(FileSystemFeeder.getScanFileName(job.getTarget(), i, true));

				printInfo(sources.get(i));

				int count = scan(writer, sources.get(i));
				totalCount += count;
				printInfo(Utils.abbreviate("" + count + " files", CONSOLE_WIDTH));
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}

		if (job.isBulk()) {
			feeders[0].setTotalCount(totalCount);
		}

		// The count file is written on every scan, so a later dumpOnly run of a bulk job can
		// restore the total.
		FileUtils.writeStringToFile(getCountFile(), String.valueOf(totalCount));

		if (sources.size() > 1)
			printInfo("Total " + totalCount + " files");
	}

	protected int scan(RollingWriter writer, String source) throws IOException {
		Stack<File> stack = new Stack<File>();
		stack.push(new File(source));
		return scan(writer, stack);
	}

	private int scan(RollingWriter writer, Stack<File> stack) throws IOException {
		FileSystemJob fjob = (FileSystemJob) job;

		String path = null;
		int count = 0;

		while (!stack.isEmpty()) {
			File dir = stack.pop();
			path = dir.getCanonicalPath();
			writer.writeln(path);
			if (verbose)
				System.out.print("\r" + Utils.abbreviate(path, CONSOLE_WIDTH));

			// A null or empty listing, such as for an unreadable directory, leaves only the header
			// line.
			File[] found = dir.listFiles();
			if (ArrayUtils.isNotEmpty(found)) {
				Arrays.sort(found, comparator);

				// Directories sort first and are only pushed here, popping after this directory's
				// files are written, so every header is followed by its own files alone.
				for (File file : found) {
					if (file.isDirectory()) {
						if (fjob.accept(file.getName())) {
							stack.push(file);
						}
					} else {
						count++;
						writer.writeln(TAB + file.getName() + TAB + file.length() + TAB + file.lastModified());
					}
				}
			}
		}

		if (verbose)
			System.out.print("\r");

		return count;
	}

	/**
	 * Directories sort first in descending name order, so that after being pushed they pop in
	 * ascending order; files, and any other entry, follow in ascending name order.
	 */
	private static Comparator<File> comparator = new Comparator<File>() {
		public int compare(File o1, File o2) {
			if (o1.isDirectory()) {
				return o2.isDirectory() ? o2.getName().compareTo(o1.getName()) : -1;
			} else {
				return o2.isDirectory() ? 1 : o1.getName().compareTo(o2.getName());
			}
		}
	};

	/**
	 * File holding the number of scanned files.
	 */
	private File getCountFile() {
		return new File(job.getTargetDir(), "temp/.count");
	}
}
