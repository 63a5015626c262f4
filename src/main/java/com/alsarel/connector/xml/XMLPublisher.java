/*
 * Publishes each queued file through a per-publisher XPath normalizer built from the shared
 * compiled expressions. When the job defines a decision method, the IUD value is obtained by
 * evaluating that method against the extracted values; otherwise the base class's rule is used.
 */
package com.alsarel.connector.xml;

import com.alsarel.connector.core.MappingPublisher;
import com.alsarel.connector.job.AbstractJob;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.XMLJob;
import com.alsarel.connector.scripting.ScriptRunner;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.xml.xpath.XPathExpression;

public class XMLPublisher extends MappingPublisher {

	private DataMapping.Method decisionMethod = null;

	public XMLPublisher(AbstractJob job, BlockingQueue<Map<Object, Object>> queue, ScriptRunner scriptRunner, Map<String, XPathExpression> expressions) throws Exception {
		super(job, queue);
		// Each publisher builds its own normalizer and `DocumentBuilder`, since a
		// `DocumentBuilder` is not safe to share between threads.
		this.normalizer = XPathNormalizer.newXPathNormalizer(scriptRunner, expressions);
		decisionMethod = ((XMLJob) job).getDecisionMethod();
	}

	@Override
	protected String getIUD(Map<Object, Object> values) {
		// The cast assumes the decision method evaluates to a `String`.
		return (decisionMethod != null) ? (String) normalizer.evaluate(decisionMethod, values) : super.getIUD(values);
	}
}
