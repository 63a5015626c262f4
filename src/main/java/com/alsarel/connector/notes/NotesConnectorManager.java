/*
 * Sets up a Notes connector run in which one feeder reads Notes documents into the shared queue
 * and a pool of publishers drains it. init builds the index, the feeder and the publishers. before
 * prepares the index and an empty temp directory, and after tears the index down. init must run
 * before before, because before dereferences the index that init creates.
 */
package com.alsarel.connector.notes;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.notes.job.NotesJob;
import com.alsarel.connector.notes.job.parser.NotesJobParser;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class NotesConnectorManager extends ConnectorManager {

	private NotesIndex index;

	@Override
	public void init(String type, String jobId, String mode) throws Exception {

		super.init(type, jobId, mode);

		index = new NotesIndex((NotesJob) job);

		feeders = new Feeder[] {
				new NotesFeeder((NotesJob) job, queue, index)
		};

		Normalizer normalizer = new ScriptNormalizer(scriptRunner, false);

		// One publisher per configured thread, all sharing the same queue and the single
		// normalizer built above.
		publishers = new Publisher[job.getThreadCount()];
		for (int i = 0; i < publishers.length; i++) {
			publishers[i] = new MappingPublisher(job, queue, normalizer);
		}

	}

	@Override
	protected JobParser getParser() {
		return new NotesJobParser();
	}

	@Override
	protected void before(Properties props) throws Exception {
		super.before(props);

		index.oneTimeSetUp();

		File tempDir = ((NotesJob) job).getTempDir();
		// An existing temp directory is emptied, so each run starts with no leftover files from
		// the last one.
		if (tempDir.exists()) {
			FileUtils.cleanDirectory(tempDir);
		} else {
			FileUtils.forceMkdir(tempDir);
		}
	}

	@Override
	protected void after() throws Exception {

		index.oneTimeTearDown();

		super.after();
	}

}
