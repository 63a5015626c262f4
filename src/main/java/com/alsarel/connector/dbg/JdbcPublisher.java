/*
 * Publishes queued row maps, taking each row's insert/update/delete type from a configured mapping
 * method when one is given, or else from the "-IUD-" tag the feeder sets.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class JdbcPublisher extends MappingPublisher {
	
	private DataMapping.Method decisionMethod = null;
	
	public JdbcPublisher(Job job, BlockingQueue<Map<Object,Object>> queue, Normalizer normalizer, DataMapping.Method decisionMethod) {
		super(job, queue, normalizer);
		this.decisionMethod = decisionMethod;
	}
	
	@Override
	protected String getIUD(Map<Object,Object> values) {
		Object ret = decisionMethod != null ? normalizer.evaluate(decisionMethod, values) : values.get("-IUD-");
		// A missing type defaults to insert; a non-String result fails the cast.
		return ret != null ? (String) ret : "I";
	}
}
