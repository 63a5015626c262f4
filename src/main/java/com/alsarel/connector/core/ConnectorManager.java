/*
 * Runs one connector job as a producer–consumer pipeline. init parses the job and builds the
 * formatter, script runner and bounded queue; start prepares the target directories, runs feeders
 * and publishers on two thread pools and waits for both. Once feeders finish, one empty map per
 * publisher is queued so each consumer stops. A Monitor thread prints progress until stopped, then
 * totals are fixed, counts are stored through Config and the after-script runs. Subclasses supply
 * the parser and must fill feeders and publishers before start.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.core.format.Formatter;
import com.alsarel.connector.core.format.FormatterFactory;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.scripting.ScriptRunner;
import com.alsarel.connector.scripting.ScriptUtils;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.ConnectorUtils;
import com.alsarel.connector.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectorManager implements Constant {

	private static Logger log = LoggerFactory.getLogger(ConnectorManager.class);

	/**
	 * Shared end-of-data marker; publishers stop when they take a map of size zero.
	 */
	private static final Map<Object, Object> EMPTY_VALUES = new HashMap<Object, Object>(0);

	protected Job job;

	protected BlockingQueue<Map<Object, Object>> queue;
	protected Feeder[] feeders;
	protected Publisher[] publishers;
	protected Formatter formatter;

	protected ScriptRunner scriptRunner;

	protected boolean verbose = false;
	/**
	 * Milliseconds between progress lines.
	 */
	protected int monitorInterval = 1 * 1000;
	/**
	 * When true, progress uses the feeders' fetch count instead of published records; set by the
	 * Monitor for incremental jobs and cleared in after().
	 */
	protected boolean fetchAsCompletedCount = false;

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Takes seconds: 5 gives 5000 ms. Zero or negative keeps the current value when verbose and
	 * switches to one minute otherwise.
	 */
	public void setMonitorInterval(int interval) {
		if (interval > 0) {
			this.monitorInterval = interval * 1000;
		} else if (!verbose) {
			this.monitorInterval = 1 * 60 * 1000;
		}
	}

	public void runJob(String type, String jobId, String mode) throws Exception {
		init(type, jobId, mode);
		printInfo("Starting " + job.getSimpleName() + "..." + Utils.formatDateDefault(System.currentTimeMillis()));
		start();
		log.info("{}\n\n\n", "Bye...");
	}

	/**
	 * Order matters: the job must be parsed and validated before its format, mapping info and
	 * queue size are read. Feeders and publishers are not created here.
	 */
	public void init(String type, String jobId, String mode) throws Exception {

		log.debug("Parsing and validating job '{}'", jobId);

		// job preparation
		JobParser parser = getParser();
		this.job = parser.parse(jobId, mode);
		job.validate();

		// formatter
		formatter = FormatterFactory.getFormatter(job.getFormat());

		// scriptRunner
		this.scriptRunner = ScriptUtils.newScriptRunner(job.getDataMappingInfo());

		// queue
		queue = new ArrayBlockingQueue<Map<Object, Object>>(job.getQueueSize());

		// load configuration to cache
		Config.load(jobId);

	}

	protected abstract JobParser getParser();

	public void start() throws Exception {

		long start = System.currentTimeMillis();

		Properties props = job.toProperties();

		// preparation
		log.info("\n{}", Utils.toPrettyTable(props, 70));
		// Runs before the default handler is installed, so a failure here is thrown to the caller
		// rather than ending the process.
		before(props);

		// From here any uncaught exception in a feeder, publisher or monitor thread exits the JVM.
		Thread.setDefaultUncaughtExceptionHandler( new ConnectorExceptionHandler() );

		// start feeders as producers
		ExecutorService producer = (feeders.length == 1) ? Executors.newSingleThreadExecutor()
				: Executors.newFixedThreadPool(feeders.length);
		// With zero feeders newFixedThreadPool would throw, so at least one feeder is required;
		// getTotalCount also reads feeders[0].
		for (int i = 0; i < feeders.length; ++i) {
			producer.execute(feeders[i]);
		}

		// start publishers as consumers
		ExecutorService consumer = Executors.newFixedThreadPool(publishers.length);
		for (int i = 0; i < publishers.length; ++i) {
			publishers[i].setFormatter(formatter);
			consumer.execute(publishers[i]);
		}

		// start monitor
		Monitor monitor = new Monitor();
		// The thread keeps looping until monitor.stop() is called.
		new Thread(monitor).start();

		// wait for all feeders to finish
		awaitTermination(producer);

		// close queue
		closeQueue();

		// wait for all publishers to finish
		awaitTermination(consumer);

		monitor.stop();

		// post process
		after();

		// report
		long end = System.currentTimeMillis();
		// after() runs first so an unknown total of -1 has been replaced by the summed feed count
		// before it is stored.
		report(start, end);

		afterTermination(props);

	}

	protected int getTotalCount() {
		// Only the first feeder's total is used, even with several feeders; -1 means the total is
		// not known.
		return feeders[0].getTotalCount();
	}

	protected int getCompletedCount() {
		int count = 0;
		for (Publisher publisher : publishers) {
			count += publisher.getCompletedCount();
		}
		return count;
	}

	protected int getErrorCount() {
		int count = 0;
		for (Publisher publisher : publishers) {
			count += publisher.getErrorCount();
		}
		return count;
	}

	protected int getSkipCount() {
		int count = 0;
		for (Publisher publisher : publishers) {
			count += publisher.getSkipCount();
		}
		return count;
	}

	protected int[] getIUDCounts() {
		final int[] counts = {0, 0, 0};
		for (Publisher publisher : publishers) {
			final int[] pcounts = publisher.getIUDCounts();
			for (int i = 0; i < counts.length; i++) {
				counts[i] += pcounts[i];
			}
		}
		return counts;
	}

	protected int getFetchCount() {
		int count = 0;
		for (Feeder feeder : feeders) {
			count += feeder.getFetchCount();
		}
		return count;
	}

	protected int getQueueSize() {
		return queue.size();
	}

	protected static void prepareTarget(File directory, String[] subdirs) throws IOException {
		for (String subdir : subdirs) {
			FileUtils.forceMkdir(new File(directory, subdir));
		}
	}

	/**
	 * Runs the optional groovy before-proc with the job properties as arguments, then builds the
	 * target layout and applies the initial policy: keep leaves files, backup moves each
	 * subdirectory to backup/<dir>_<timestamp>, anything else empties them.
	 */
	protected void before(Properties props) throws Exception {

		// execute user-defined script method
		if (job.getBeforeProc() != null) {
			final DataMapping.Method proc = job.getBeforeProc();
			if (GROOVY.equalsIgnoreCase(proc.getMapper())) {
				Object[] args = ScriptUtils.mapArgs(proc.getArgs(), props);
				scriptRunner.invokeMethod(proc.getSource(), proc.getMethod(), args);
			}
		}

		File directory = job.getTargetDir();

		// create to prevent exception 'directory does not exist'
		FileUtils.forceMkdir(directory);

		// Incremental jobs write to insert, update, delete and online; bulk jobs to bulk and
		// online.
		final String[] dirs = job.isIncremental() ? new String[]{INSERT, UPDATE, DELETE, ONLINE}
				: new String[]{BULK, ONLINE};
		prepareTarget(directory, dirs);

		// clear output directory
		final String initial = job.getInitial();
		if (!KEEP.equals(initial)) { // if 'keep', don't do anything
			if (BACKUP.equals(initial)) {
				final String tstamp = Utils.formatDateSimple(System.currentTimeMillis());
				final File backup = new File(directory, BACKUP);
				FileUtils.forceMkdir(backup);
				for (String dir : dirs) {
					Utils.moveDirectory(new File(directory, dir), new File(backup, dir + "_" + tstamp));
				}
			} else {
				// default: CLEAR
				for (String dir : dirs) {
					FileUtils.cleanDirectory(new File(directory, dir));
				}
			}
		}

	}

	/**
	 * Runs after all publishers stop. Each feeder's after() hook runs and feed counts are summed;
	 * if the first feeder's total is -1, feeds of 40 and 60 set it to 100.
	 */
	protected void after() throws Exception {

		// move online files
		ConnectorUtils.moveOnlineFiles(job.getTargetDir());

		// adjust total count if -1
		int count = 0;
		for (Feeder feeder : feeders) {
			feeder.after();
			count += feeder.getFeedCount();
		}

		// stop using fetch count as completed count
		this.fetchAsCompletedCount = false;

		if (getTotalCount() == -1) {
			feeders[0].setTotalCount(count);
		}

	}

	/**
	 * Runs last, after the report is saved; if scriptRunner is null one is created with no mapping
	 * info.
	 */
	protected void afterTermination(Properties props) throws Exception {

		if (job.getAfterProc() != null) {
			final DataMapping.Method proc = job.getAfterProc();
			if (GROOVY.equalsIgnoreCase(proc.getMapper())) {
				if (scriptRunner == null) {
					scriptRunner = ScriptUtils.newScriptRunner(null);
				}
				Object[] args = ScriptUtils.mapArgs(proc.getArgs(), props);
				scriptRunner.invokeMethod(proc.getSource(), proc.getMethod(), args);
			}
		}

	}

	protected static void printInfo(String info) {
		System.out.println(info);
		log.info(info);
	}

	/**
	 * Waits with no overall limit, polling in 10-second slices until every submitted task has
	 * ended.
	 */
	private void awaitTermination(ExecutorService executor) throws InterruptedException {
		executor.shutdown();
		while (!executor.isTerminated()) {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * One marker per publisher, since each stops at the first empty map it takes; put blocks while
	 * the queue is full.
	 */
	private void closeQueue() throws InterruptedException {
		for (int i = 0; i < publishers.length; ++i) {
			queue.put(EMPTY_VALUES);
		}
	}

	/**
	 * Stores the start time and, under keys prefixed by the job mode, end time, elapsed ms, total,
	 * completed, errors and skipped, then saves them. Incremental jobs store completed as text
	 * such as "120 (inserted=100, updated=15, deleted=5)".
	 */
	private void report(long start, long end) throws IOException {

		int completed = getCompletedCount();
		int errors = getErrorCount();
		int skipped = getSkipCount();

		// store variables
		Config.setVariable("start.time", Utils.formatDateDefault(start));
		Config.setVariable(job.getMode() + ".time", Utils.formatDateDefault(end));
		Config.setVariable(job.getMode() + ".elapsed", end - start);
		Config.setVariable(job.getMode() + ".total", getTotalCount());

		if (job.isBulk()) Config.setVariable(job.getMode() + ".completed", completed);
		else {
			final int[] counts = getIUDCounts();
			Config.setVariable(job.getMode() + ".completed",
					String.format("%d (inserted=%d, updated=%d, deleted=%d)",
							completed, counts[0], counts[1], counts[2]));
		}

		Config.setVariable(job.getMode() + ".errors", errors);
		Config.setVariable(job.getMode() + ".skipped", skipped);

		// save configuration
		Config.save(job.getID());

		final String msg = "<" + job.getID() + "> Elapsed: " + Utils.formatTime(end - start)
				+ ", completed: " + completed + ", errors: "
				+ errors + ", skipped : " + skipped;
		printInfo(msg);

	}

	/**
	 * Progress reporter on its own thread; reads the manager's counters and prints one line per
	 * interval until stop().
	 */
	public class Monitor implements Runnable {

		private long tbegin = 0;
		private volatile boolean stop = false;
		private String format = null;

		public void run() {

			tbegin = System.currentTimeMillis();

			if (job.isIncremental()) fetchAsCompletedCount = true;

			while (!stop) {
				printProgress();
				synchronized (this) {
					try {
						// Checked under the lock, so a stop() that came while printing is not missed.
						if (!stop)
							this.wait(monitorInterval);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}

			printProgress();
			if (verbose) System.out.println();

		}

		public void stop() {
			this.stop = true;
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Prints nothing when the total is neither positive nor -1, or before the first record
		 * completes, which also avoids dividing by zero.
		 */
		private void printProgress() {

			final int totalCount = getTotalCount();
			String status = null;
			if (totalCount > 0) {
				int completedCount = fetchAsCompletedCount ? getFetchCount() : getCompletedCount();
				if (completedCount == 0) return;

				long elapsed = System.currentTimeMillis() - this.tbegin;
				// Remaining time scales elapsed by the records left: 20000 ms elapsed with 250 of
				// 1000 done gives 20000*750/250 = 60000 ms.
				long tremain = Math.round(1.d * elapsed * (totalCount - completedCount) / completedCount);
				// Built once, the completed field padded to the total's width; for 1000 it becomes
				// "%5.1f%% %3d %s (%4d/%d) %d": percent, queue size, time left, completed/total,
				// errors.
				if (this.format == null) {
					this.format = new StringBuilder("%5.1f%% %3d %s (%")
							.append(String.valueOf(totalCount).length())
							.append("d/%d) %d").toString();
				}
				status = String.format(format,
						100.d * completedCount / totalCount, getQueueSize(),
						Utils.formatTime(tremain),
						completedCount, totalCount, getErrorCount());

			} else if (totalCount == -1) {
				status = String.format("%3d (%d) %d", getQueueSize(), getFetchCount(), getErrorCount());
			} else return;

			if (verbose) System.out.print("\r" + status);
			else log.info(status);

		}

	}

}
