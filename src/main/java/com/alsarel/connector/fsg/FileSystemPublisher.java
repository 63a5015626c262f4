/*
 * Publishes mapped file records through the parent publisher and, for each record it rejects,
 * writes that record's FILEPATH to the logger named "error", which gives a plain list of the files
 * that failed.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemPublisher extends MappingPublisher {
	protected static Logger log = LoggerFactory.getLogger("error");

	public FileSystemPublisher(Job job, BlockingQueue<Map<Object, Object>> queue, Normalizer normalizer) {
		super(job, queue, normalizer);
	}

	protected boolean publish(List<DataMapping> mappings, Map<Object, Object> values) {
		if (!super.publish(mappings, values)) {
			log.error((String) values.get("FILEPATH"));
			return false;
		}

		return true;
	}
}
