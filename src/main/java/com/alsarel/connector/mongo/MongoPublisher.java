/*
 * Publishes queued rows through MappingPublisher, taking each row's insert, update or delete code
 * from the decision method when one is given.
 */
package com.alsarel.connector.mongo;

import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.core.Normalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class MongoPublisher extends MappingPublisher {

	private DataMapping.Method decisionMethod = null;
	
	public MongoPublisher(Job job, BlockingQueue<Map<Object, Object>> queue, 
			Normalizer normalizer, DataMapping.Method decisionMethod) {
		
		super(job, queue, normalizer);
		this.decisionMethod = decisionMethod;
	}

	@Override
	protected String getIUD(Map<Object, Object> values) {
		// Without a decision method the row's own -IUD- entry is used; a null result from either
		// source defaults to I.
		Object ret = decisionMethod != null ? 
				normalizer.evaluate(decisionMethod, values) : values.get("-IUD-");
		return ret != null ? ((String) ret) : "I";
	}
}
