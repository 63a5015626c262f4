/*
 * Runs the generic job test with a Notes parser. If that passes, it fetches a small sample of rows
 * through a NotesAgent to prove the job's settings reach Notes.
 */
package com.alsarel.connector.notes.support;

import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.notes.agent.NotesAgent;
import com.alsarel.connector.notes.job.NotesJob;
import com.alsarel.connector.notes.job.parser.NotesJobParser;
import com.alsarel.connector.support.DefaultJobTester;
import com.alsarel.connector.util.Config;

import java.util.Collection;
import java.util.Map;

public class NotesJobTester extends DefaultJobTester {

	/**
	 * The sample size is passed to both the query and the printout.
	 */
	private int maxRows = 3;

	protected JobParser getParser(String type) {
		return new NotesJobParser();
	}

	@Override
	public boolean test(String type, String jobId) {

		if (super.test(type, jobId)) {
			NotesJob job = (NotesJob)super.job;
			NotesAgent agent = new NotesAgent(job.getConfig());
			Collection<Map<Object, Object>> rows = null;
			try {
				long tstart = System.currentTimeMillis();
				rows = agent.queryForList(maxRows);
				if (Config.hasOption("testScript"))
					testScripts(job.getDataMappingInfo(), rows);
				prettyPrint(tstart, rows, maxRows);
			} catch (Exception e) {
				// Any failure during querying, script testing or printing is reported through fail
				// instead of propagating.
				fail(e);
			}
		}

		return passed;
	}

}
