/*
 * Sets up an XML connector by running the base initialisation and then creating one feeder and a
 * pool of publishers that share the base class's queue. The XPath expressions are compiled once
 * from the mapping's column names, and that one map is handed to every publisher.
 */
package com.alsarel.connector.xml;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.core.Publisher;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.XMLJob;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.job.parser.XMLJobParser;

import java.util.Map;

import javax.xml.xpath.XPathExpression;

public class XMLConnectorManager extends ConnectorManager {
	
	@Override
	public void init(String type, String jobId, String mode) throws Exception {

		// The base init runs first because `job`, `queue` and `scriptRunner`, used below, are not
		// assigned in this class.
		super.init(type, jobId, mode);
		
		feeders = new Feeder[] { new XMLFeeder((XMLJob)job, queue) };
		
		newXMLPublishers((XMLJob)job);
		
	}
	
	@Override
	protected JobParser getParser() {
		return new XMLJobParser();
	}
	
	private void newXMLPublishers(XMLJob job) throws Exception {
		DataMappingInfo dmi = job.getDataMappingInfo();
		Map<String, XPathExpression> expressions = XPathNormalizer.newXPathExpressions(dmi);
		// One publisher per configured thread; a thread count of zero leaves no publishers.
		publishers = new Publisher[job.getThreadCount()];
		for(int ii = 0; ii < publishers.length; ii++)
			publishers[ii] = new XMLPublisher(job, queue, scriptRunner, expressions);
	}
}
