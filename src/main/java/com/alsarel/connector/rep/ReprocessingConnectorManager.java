/*
 * Builds a connector that re-feeds stored records through the normal publishing path. After the
 * base initialization, a single ReprocessingFeeder and as many MappingPublishers as the job's
 * thread count are created on the same queue. All the publishers share one ScriptNormalizer. The
 * job is parsed by a ReprocessingJobParser, and the feeder casts it to ReprocessingJob.
 */
package com.alsarel.connector.rep;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.ReprocessingJob;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.job.parser.ReprocessingJobParser;

/**
 *  데이터를 재처리하기 위한 JobManager 이다.
 */
public class ReprocessingConnectorManager extends ConnectorManager {

	@Override
    public void init(String type, String jobId, String mode) throws Exception {
		// The base call comes first because the lines below read this.job, queue and scriptRunner.
		super.init(type, jobId, mode);

        // ReprocessingConnectorManager Specified
        this.feeders = new Feeder[] { new ReprocessingFeeder((ReprocessingJob)this.job, queue) };

        // Publishers
        Normalizer normalizer = new ScriptNormalizer(scriptRunner);
        // There is one publisher per configured thread, so a thread count of zero leaves the array
        // empty.
        this.publishers = new Publisher[this.job.getThreadCount()];
        for ( int i = 0; i < this.publishers.length; i++ ) {
            this.publishers[i] = new MappingPublisher(this.job, queue, normalizer);
        }
    }

    @Override
    protected JobParser getParser() {
        return new ReprocessingJobParser();
    }
}
