/*
 * Sets up and finishes a Mongo load job: after the base init it builds one MongoFeeder and a set
 * of MongoPublishers that share the base queue and one script normalizer. For high-value-mark jobs
 * the decision method's source is registered with the script runner before the publishers are
 * built, and after the run the largest mark reported by the feeders is saved to the last_hvm
 * config variable for the next run. newFeeders and newPublishers use job, queue and scriptRunner,
 * so they run after super.init.
 */
package com.alsarel.connector.mongo;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.mongo.job.parser.MongoJobParser;
import com.alsarel.connector.util.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoConnectorManager extends ConnectorManager {

	private static Logger log = LoggerFactory.getLogger(MongoConnectorManager.class);

	@Override
	public void init(String type, String jobId, String mode) throws Exception {
		super.init(type, jobId, mode);
		
		newFeeders((MongoJob)job);
		newPublishers((MongoJob)job);
	}

	@Override
	protected JobParser getParser() {
		return new MongoJobParser();
	}
	
	@Override
	protected void after() throws Exception {
		super.after();
		
		if (((MongoJob)job).isIncrementalType(IncrementalStrategy.HVM)) {
			String hvm = Config.getVariable(HighValueMarkStrategy.LAST_HVM);
			if (hvm != null) {
				for (int i=0; i<feeders.length; i++) {
					String value = ((MongoFeeder)feeders[i]).getHighValue();
					// Marks are compared as strings, so for ISO timestamps in one format the later
					// time wins, e.g. 2000-01-01T12:00:00.000Z gives way to
					// 2021-03-01T00:00:00.000Z.
					if (hvm.compareTo(value) < 0) {
						hvm = value;
					}
				}
				Config.setVariable(HighValueMarkStrategy.LAST_HVM, hvm);
			}
			
			log.debug("Last HVM = {}", hvm);
		}
	}
	
	private int getThreadCount(MongoJob job) {
		if (job.isIncremental()) {
			int threadCount = job.getIncrementalStrategy().getThreadCount();
			// Only a positive strategy value overrides; e.g. 0 falls through to the job's thread
			// count.
			if (threadCount > 0) return threadCount;
		}
		return job.getThreadCount();
	}
	
	private void newFeeders(MongoJob job) {
		feeders = new Feeder[1];
		feeders[0] = new MongoFeeder(job, queue);
	}

	private void newPublishers(MongoJob job) throws Exception {
		DataMapping.Method decisionMethod = null;
		
		if (job.isIncremental() && job.isIncrementalType(IncrementalStrategy.HVM)) {
			HighValueMarkStrategy strategy = (HighValueMarkStrategy)job.getIncrementalStrategy();
			decisionMethod = strategy.getDecisionMethod();
			if (decisionMethod != null) {
				// Registered so the shared normalizer can later evaluate this method in
				// MongoPublisher.getIUD.
				scriptRunner.register(decisionMethod.getSource());
			}
		}
		
		ScriptNormalizer normalizer = new ScriptNormalizer(scriptRunner);

		int threadCount = getThreadCount(job);
		// All publishers share the same normalizer and decision method.
		publishers = new Publisher[threadCount];
		for (int i=0; i<publishers.length; i++) {
			publishers[i] = new MongoPublisher(job, queue, normalizer, decisionMethod);
		}
	}
}
