/*
 * Turns one XML job element, read through JXPath, into a DST document. convert writes the keys
 * common to all jobs, subclasses add their own after calling it, and store prints the result.
 * getString trims each value and maps a missing path to null. convertAdvise writes an advice
 * point, prefixed with its mapper unless that mapper is Groovy.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.job.parser.DST;

import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJobConverter implements JobConverter {

	protected JXPathContext root = null;
	protected DST doc = null;
	protected String name;

	protected AbstractJobConverter(String name, JXPathContext root) {
		// This constructor starts from an empty DST.
		this(name, new DST(), root);
	}

	protected AbstractJobConverter(String name, DST doc, JXPathContext root) {
		this.name = name;
		this.doc = doc;
		this.root = root;
	}

	@Override
	public void store(PrintStream out) {
		doc.verbosePrint(out);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean convert(String type, JXPathContext context) {
		doc.define("type", type);
		doc.define("format", getString(context, "@format"));
		doc.define("init", getString(context, "@initial"));
		// The key is left out when switch-size is absent.
		String size = getString(context, "switch-size");
		// For example, a switch-size of "100" is stored as "100MB".
		doc.define("max_file_size", size != null ? size + "MB" : null);
		doc.define("target_dir", getString(context, "target"));
		return true;
	}

	protected void convertAdvise(String joinPoint, JXPathContext ctx) {
		String point = getString(ctx, joinPoint);
		if (StringUtils.isNotEmpty(point)) {
			String mapper = StringUtils.lowerCase(getString(ctx, joinPoint + "/@type"));
			// A point without a type attribute is stored bare, as a Groovy point is.
			if (mapper == null || "groovy".equals(mapper)) {
				doc.define(joinPoint, point);
			} else {
				// The mapper is lowercased, so type "Java" with point "Foo" is stored as
				// "java:Foo".
				doc.define(joinPoint, mapper + ":" + point);
			}
		}
	}

	protected static String getString(JXPathContext context, String xpath) {
		try {
			String str = (String) context.getValue(xpath);
			// A value of only whitespace becomes an empty string, not null.
			return (str != null) ? str.trim() : null;
		} catch (JXPathNotFoundException e) {
			return null;
		}
	}

	protected static void setProperty(Properties props, String key, String value) {
		// Null and empty values are skipped, so they never override an existing key.
		if (StringUtils.isNotEmpty(value)) {
			props.setProperty(key, value);
		}
	}

}
