/*
 * Turns one reprocessing job's XML settings into definitions on doc: the job type, format, init
 * mode, source and target directories, an "after" advise, and a field mapping. The field mapping
 * takes two passes. revertMappings reads the input data-mapping as column-to-target pairs.
 * convertMappings then walks the output data-mapping and keys each target field either to the
 * original input field for the same column or to joined groovy scripts. Any failed lookup is
 * printed and clears the shared ok flag, which convert returns.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.util.OrderedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReprocessingJobConverter extends AbstractJobConverter {
	/**
	 * Read by convert and written by convertMappings; it starts true and is only ever set to
	 * false, so one failure stays reported for later calls on the same instance.
	 */
	private boolean ok = true;
	
	public ReprocessingJobConverter(String name, JXPathContext root) {
		super(name, root);
	}

	@Override
	public boolean convert(String type, JXPathContext context) {
		doc.define("type", type);
		doc.define("format", getString(context, "@format"));
		
		String init = getString(context, "@onInitial");
		// Only the value "delete" is rewritten, to "clear"; any other onInitial value passes
		// through unchanged.
		doc.define("init", "delete".equals(init) ? "clear" : init);
		
		doc.define("source_dir", getString(context, "in-dir"));
		doc.define("target_dir", getString(context, "out-dir"));
		
		convertAdvise("after", context);
		
		// A JXPathNotFoundException from any lookup in this block skips field_mapping entirely and
		// marks the conversion failed.
		try {
			String mapping = getString(context, "in-datamapping");
			Node node = (Node) root.selectSingleNode("config/data-mappings/" + mapping);
			// The input mapping is read first so that the output pass can find each column's
			// original field name.
			Properties props = revertMappings(node);
			
			mapping = getString(context, "out-datamapping");
			node = (Node) root.selectSingleNode("config/data-mappings/" + mapping);
			props = convertMappings(props, node);
			doc.define("field_mapping", props);
		}
		catch (JXPathNotFoundException ex) {
			// Printed without a newline, so the caller's next output continues on the same line.
			System.out.print(ex.getMessage() + "...");
			ok = false;
		}
		
		return ok;
	}

	/**
	 * For each element child, the element name is the column and its target attribute is the new
	 * field. Example: an input mapping <title target="doc_title"/> gives title=doc_title; an
	 * output mapping <title target="name"/> then yields name=doc_title.
	 */
	private Properties convertMappings(Properties in, Node node) {
		NodeList nodeList = node.getChildNodes();
		OrderedProperties props = new OrderedProperties();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node cNode = nodeList.item(i);
			
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {				
				String column = cNode.getNodeName();
				String field = ((Element) cNode).getAttribute("target");
				
				// hasChildNodes also counts text nodes, so an element holding only whitespace
				// takes this branch and, having no groovy child, adds no entry.
				if (cNode.hasChildNodes()) {
					List<String> methods = new ArrayList<String>();
					NodeList mList = cNode.getChildNodes();
					
					for (int j = 0; j < mList.getLength(); j++) {
						Node mNode = mList.item(j);
						
						if (mNode.getNodeType() == Node.ELEMENT_NODE) {
							String mapper = ((Element) mNode).getAttribute("mapper");
							
							// The mapper attribute is matched case-insensitively, and child
							// elements with any other mapper are skipped.
							if ("groovy".equalsIgnoreCase(mapper))
								methods.add(mNode.getTextContent().trim());
						}
					}
					
					final int sz = methods.size();
					
					// The scripts are joined with newlines, in document order.
					if (sz > 0) {
						String signature = StringUtils.join(methods.toArray(new String[sz]), '\n');
						props.setProperty(field, column, signature);
					}
				} else {
					String originalField = in.getProperty(column);
					
					// When the column is missing from the input mapping, the column name itself is
					// used as the value and the whole conversion is reported as failed.
					if (originalField == null) {
						System.out.print("Cannot find the original field name for '" + column + "'...");
						props.setProperty(field, column);
						ok = false;
					} else {
						props.setProperty(field, originalField);
					}
				}
			}
		}
		
		return props;
	}

	/**
	 * getAttribute returns an empty string when target is absent, so such a column maps to "".
	 */
	private static Properties revertMappings(Node node) {
		NodeList nodeList = node.getChildNodes();
		Properties props = new OrderedProperties();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node cNode = nodeList.item(i);
			
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {				
				String column = cNode.getNodeName();
				String field = ((Element) cNode).getAttribute("target");
				props.setProperty(column, field);
			}
		}
		
		return props;
	}

}
