/*
 * Builds a database job's feeders and publishers after the base init, all sharing one queue, and
 * on completion stores the highest mark any feeder saw as last_hvm. A LOG incremental job gets one
 * log-table feeder, a parallel bulk job gets one feeder per sub-query, and any other job gets a
 * single feeder. The publisher count comes from the strategy's thread count when it is positive,
 * otherwise from the job.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.job.parser.DatabaseJobParser;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.util.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcConnectorManager extends ConnectorManager {

	private static Logger log = LoggerFactory.getLogger(JdbcConnectorManager.class);

	@Override
	public void init(String type, String jobId, String mode) throws Exception {
		super.init(type, jobId, mode);
		newFeeders((DatabaseJob) job);
		newPublishers((DatabaseJob) job);
	}

	@Override
	protected JobParser getParser() {
		return new DatabaseJobParser();
	}

	@Override
	public void start() throws Exception {
		if (!commit((DatabaseJob) job)) {
			super.start();
		}
	}

	@Override
	protected void after() throws Exception {
		super.after();

		if (((DatabaseJob) job).isIncrementalType(IncrementalStrategy.HVM)) {
			String hvm = Config.getVariable(HighValueMarkStrategy.LAST_HVM);
			if (hvm != null) {
				// Keeps the largest mark in string order across feeders and writes it back, so the
				// next run starts from it.
				for (int i = 0; i < feeders.length; i++) {
					String value = ((JdbcFeeder) feeders[i]).getHighValue();
					if (hvm.compareTo(value) < 0) {
						hvm = value;
					}
				}
				Config.setVariable(HighValueMarkStrategy.LAST_HVM, hvm);
			}
			log.debug("Last HVM = {}", hvm);
		}
	}

	/**
	 * An incremental strategy may override the job's thread count; zero or a negative value falls
	 * back to the job setting.
	 */
	private int getThreadCount(DatabaseJob job) {
		if (job.isIncremental()) {
			int threadCount = job.getIncrementalStrategy().getThreadCount();
			if (threadCount > 0) {
				return threadCount;
			}
		}
		return job.getThreadCount();
	}

	private void newFeeders(DatabaseJob job) {
		// Log-table incremental jobs read through exactly one feeder whatever the thread settings.
		if (job.isIncremental() && job.isIncrementalType(IncrementalStrategy.LOG)) {
			feeders = new Feeder[1];
			feeders[0] = new JdbcLogTableFeeder(job, queue);
		} else if (job.isBulk() && job.isParallel() && job.getSubsqlCount() > 0) {
			feeders = new Feeder[job.getSubsqlCount()];
			for (int i = 0; i < feeders.length; i++) {
				feeders[i] = new JdbcFeeder(job, queue, i);
			}
		} else {
			feeders = new Feeder[1];
			feeders[0] = new JdbcFeeder(job, queue);
		}
	}

	private void newPublishers(DatabaseJob job) throws Exception {
		DataMapping.Method decisionMethod = null;
		if (job.isIncremental() && job.isIncrementalType(IncrementalStrategy.HVM)) {
			HighValueMarkStrategy strategy = (HighValueMarkStrategy) job.getIncrementalStrategy();
			decisionMethod = strategy.getDecisionMethod();
			// The decision method's source is registered with the shared script runner before the
			// normalizer and publishers are built on it.
			if (decisionMethod != null) {
				scriptRunner.register(decisionMethod.getSource());
			}
		}

		Normalizer normalizer = new ScriptNormalizer(scriptRunner);
		int threadCount = getThreadCount(job);
		// The publisher count does not depend on the feeder count; all publishers share one
		// normalizer, one queue and the same decision method.
		publishers = new Publisher[threadCount];
		for (int i = 0; i < publishers.length; i++) {
			publishers[i] = new JdbcPublisher(job, queue, normalizer, decisionMethod);
		}
	}

	private boolean commit(DatabaseJob job) throws Exception {
		// Only the commit option on a LOG incremental job prunes the log table; returning true
		// makes start skip the normal feed and publish run.
		if (Config.hasOption("commit") && job.isIncremental() && job.isIncrementalType(IncrementalStrategy.LOG)) {
			((JdbcLogTableFeeder) feeders[0]).removeLogsBefore();
			return true;
		}
		return false;
	}
}
