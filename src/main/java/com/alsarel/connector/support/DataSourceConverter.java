/*
 * Reads the Spring datasource context file under the given web application directory into a DST.
 * Each bean element, except the one with id "dataSource", is declared under "data_source" by its
 * id, with its property elements turned into ordered properties. driverClassName is renamed driver
 * and username is renamed user. For beans of the encrypting datasource class, the user, password
 * and url values are wrapped as ENC(...).
 */
package com.alsarel.connector.support;

import com.alsarel.connector.job.parser.DST;
import com.alsarel.connector.util.OrderedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.jxpath.JXPathException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataSourceConverter {

	private static final String SYS_DATA_SOURCE = "dataSource";

	public static DST convert(File directory) throws IOException {
		// The path is fixed, and a missing file ends the call with the FileNotFoundException from
		// FileInputStream.
		File file = new File(directory, "WEB-INF/classes/spring/context-datasource.xml");

		Document document = null;
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));

			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup and XML errors are rethrown as an unchecked JXPathException, while read
			// errors stay IOExceptions.
			throw new JXPathException("JAXP parser error", e);
		} finally {
			IOUtils.closeQuietly(input);
		}

		DST doc = new DST();

		// Matching is by tag name as written, so beans are found at any depth in document order,
		// but prefixed names such as "beans:bean" are not.
		NodeList nodeList = document.getElementsByTagName("bean");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String id = element.getAttribute("id");
				if (!SYS_DATA_SOURCE.equals(id)) {
					Properties props = toProperties(element);
					doc.declare("data_source", id, props);
				}
			}
		}

		return doc;
	}

	private static Properties toProperties(Element elem) {
		Properties props = new OrderedProperties();
		boolean enc = "com.alsarel.server.Kaegis.common.EncryptDataSource".equals(elem.getAttribute("class"));
		// This collects every property element below the bean, including those of nested beans.
		NodeList nodes = elem.getElementsByTagName("property");
		int count = nodes.getLength();
		for (int j = 0; j < count; j++) {
			Node node = nodes.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String key = element.getAttribute("name");
				// getAttribute returns an empty string when there is no value attribute, so a
				// property given by ref or by a child element is stored as empty.
				String value = element.getAttribute("value");
				if ("driverClassName".equals(key)) {
					props.setProperty("driver", value);
				} else if ("username".equals(key)) {
					props.setProperty("user", enc ? wrapEncrypted(value) : value);
				} else if ("password".equals(key) || "url".equals(key)) {
					props.setProperty(key, enc ? wrapEncrypted(value) : value);
				} else {
					props.setProperty(key, value);
				}
			}
		}
		return props;
	}

	private static String wrapEncrypted(String value) {
		// For example, "abc" becomes "ENC(abc)".
		return new StringBuilder("ENC(").append(value).append(")").toString();
	}

}
