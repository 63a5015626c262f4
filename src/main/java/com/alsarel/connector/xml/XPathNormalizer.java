/*
 * Turns an XML file into mapping values before the base script normalizer runs. It parses the file
 * named by the "FILE" entry and evaluates every configured XPath. The text of each match is stored
 * in `values` under the XPath string itself. The static factories compile the column names once
 * and configure a non-validating parser that does not load external DTDs or external entities.
 */
package com.alsarel.connector.xml;

import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.scripting.ScriptRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathNormalizer extends ScriptNormalizer {

	private Map<String, XPathExpression> expressions;
	private DocumentBuilder builder;

	public XPathNormalizer(ScriptRunner scriptRunner, DocumentBuilder builder, Map<String, XPathExpression> expressions) throws Exception {
		super(scriptRunner, false);
		this.builder = builder;
		this.expressions = expressions;
	}

	@Override
	public boolean evaluate(List<DataMapping> mappings, Map<Object, Object> values, boolean remember) {
		// If the file cannot be read or parsed, the mappings are not evaluated at all and the
		// record is rejected.
		if (!evaluateXPath(values, remember))
			return false;
		return super.evaluate(mappings, values, remember);
	}

	private boolean evaluateXPath(Map<Object, Object> values, boolean remember) {
		// A missing "FILE" entry makes the stream constructor throw, which lands in the catch
		// below like any other failure.
		File file = (File) values.get("FILE");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			Document doc = builder.parse(fis);
			XPath xpath = XPathFactory.newInstance().newXPath();
			for (Map.Entry<String, XPathExpression> entry : expressions.entrySet()) {
				NodeList nodes = (NodeList) xpath.evaluate(entry.getKey(), doc, XPathConstants.NODESET);
				// An XPath with no matching node adds nothing, so its key stays absent (or keeps
				// any earlier value).
				if (nodes.getLength() > 0) {
					// multiple matching nodes are joined with "|"
					StringBuilder buf = new StringBuilder();
					Node node;
					// For example, two matched nodes with texts "a" and "b" give the value "a|b".
					for (int ii = 0; ii < nodes.getLength(); ii++) {
						if (ii > 0)
							buf.append("|");
						node = nodes.item(ii);
						buf.append(node.getTextContent());
					}
					values.put(entry.getKey(), buf.toString());
				}
			}
			return true;
		} catch (Exception e) {
			// Errors are recorded only when the caller asks for it; either way the method returns
			// false.
			if (remember)
				rememberError(e, true);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return false;
	}

	/**
	 * Keys are the column names verbatim, so duplicate names collapse into one entry. An invalid
	 * XPath fails here, during initialisation, rather than per file.
	 */
	public static Map<String, XPathExpression> newXPathExpressions(DataMappingInfo dmi) throws XPathExpressionException {
		Map<String, XPathExpression> expressions = new HashMap<String, XPathExpression>();
		XPath xPath = XPathFactory.newInstance().newXPath();
		String[] xpaths = dmi.findColumnNames();
		for (String xpath : xpaths) {
			XPathExpression expression = xPath.compile(xpath);
			expressions.put(xpath, expression);
		}
		return expressions;
	}

	public static XPathNormalizer newXPathNormalizer(ScriptRunner scriptRunner, Map<String, XPathExpression> expressions) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setValidating(false);
		// `setFeature` throws if the underlying parser does not recognise one of these feature
		// names, which stops the publisher from being built.
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// do not resolve external entities declared in the parsed files
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		return new XPathNormalizer(scriptRunner, builder, expressions);
	}
}
