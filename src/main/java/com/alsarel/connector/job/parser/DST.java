/*
 * Holds a parsed job configuration: an ordered map of top-level definitions, whose values are
 * strings or nested Properties, and a sorted map of declarations keyed by "section name". The
 * typed getters read definitions. getProperties follows a definition's string value to the
 * declaration of that name. verbosePrint writes everything out as key = value lines, with braces
 * around blocks.
 */
package com.alsarel.connector.job.parser;

import com.alsarel.connector.util.OrderedProperties;
import com.alsarel.connector.util.Utils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DST {
	/**
	 * decMap keys join section and name with one space, for example "source db1", and both
	 * declaration and declarations(section) rely on that form.
	 */
	private Map<String, Properties> decMap = null;
	private Properties defMap = null;
	
	public DST() {
		decMap = new TreeMap<String, Properties>();
		defMap = new OrderedProperties();
	}

	public void define(String key, Properties props) {
		defMap.put(key, props);
	}

	public void define(String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			defMap.setProperty(key, value);
		}
	}
	
	public Properties definitions() {
		return defMap;
	}
	
	public void declare(String section, String key, Properties value) {
		decMap.put(new StringBuilder(section).append(' ').append(key).toString(), value);
	}
	
	public Properties declaration(String section, String key) {
		return decMap.get(section + " " + key);
	}
	
	public Map<String, Properties> declarations() {
		return decMap;
	}
	
	/**
	 * Returns a new map keyed by the names alone. With "source a", "source b" and "sink c",
	 * declarations("source") gives a and b.
	 */
	public Map<String, Properties> declarations(String section) {
		Map<String, Properties> map = new TreeMap<String, Properties>();
		String prefix = section + " ";
		for (Map.Entry<String, Properties> entry : decMap.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				map.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return map;
	}
	
	public String getString(String key) {
		return defMap.getProperty(key);
	}
	
	/**
	 * Returns -1 when MapUtils yields no integer for the key, such as when the key is absent.
	 */
	public int getInt(String key) {
		Integer value = MapUtils.getInteger(defMap, key);
		if (value != null) {
			return value;
		} else {
			return -1;
		}
	}
	
	public boolean getBool(String key) {
		Boolean value = MapUtils.getBoolean(defMap, key);
		if (value != null) {
			return value;
		} else {
			return false;
		}
	}
	
	public long getSize(String key) {
		String value = getString(key);
		if (value != null) {
			return Utils.parseSize(value);
		} else {
			return -1;
		}
	}
	
	/**
	 * A definition written as a block is returned as is. One written as a name, such as source =
	 * db1, resolves to declaration("source", "db1") and throws ParseException if that declaration
	 * is missing. Returns null when there is no definition.
	 */
	public Properties getProperties(String section) {
		Object def = defMap.get(section);
		if (def != null) {
			if (def instanceof Properties) {
				return (Properties) def;
			} else {
				Properties result = declaration(section, def.toString());
				if (result != null) {
					return result;
				} else {
					throw new ParseException(section + " '" + def.toString() + "' undefined");
				}
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Reads key, key.1, key.2 and so on until one is missing, then reverses the list. The parser
	 * keeps the latest value under key and older ones under higher numbers, so key=c, key.1=b,
	 * key.2=a yields [a, b, c].
	 */
	public static List<String> getList(Properties props, String key) {
		String value = props.getProperty(key);
		if (value != null) {
			List<String> list = new ArrayList<String>(); 
			for (int i = 1; value != null; i++) {
				list.add(value);
				value = props.getProperty(key + '.' + i);
			}
			Collections.reverse(list);
			return list;
		} else {
			return null;
		}
	}
	
	public void verbosePrint(PrintStream out) {
		if (!defMap.isEmpty()) {
			verbosePrint(out, 0, defMap);
		}
		if (!decMap.isEmpty()) {
			out.println();
			for (String key: decMap.keySet()) {
				out.println(key + " = {");
				verbosePrint(out, 1, decMap.get(key));
				out.println("}");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void verbosePrint(PrintStream out, int indent, Properties props) {
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object val = props.get(key);
			if (val instanceof Properties) {
				out.println(key + " = {");
				verbosePrint(out, indent + 1, (Properties) val);
				out.println("}");
			} else if (val instanceof List) {
				for (Iterator<String> it = ((List<String>)val).iterator(); it.hasNext();) {
					printEntry(out, indent, key, it.next());
				}
			} else {
				printEntry(out, indent, key, val);
			}
		}
	}
	
	private void printEntry(PrintStream out, int indent, Object key, Object val) {
		for (int i = 0; i < indent; i++) {
			out.print('\t');
		}
		out.print(key);
		out.print(" = ");
		// Newlines are written as backslash-newline, the continuation form the parser reads back.
		out.print(StringUtils.replace((String)val, "\n", "\\\n"));
		out.println();
	}
}
