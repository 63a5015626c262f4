package com.alsarel.connector.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the order in which keys were first put, so rc files, mappings and printed
 * tables keep the order of their source.
 */
public class OrderedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys in first-put order; putting an existing key again keeps its position.
	 */
	private final Set<Object> order = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		order.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized void putAll(Map<?, ?> t) {
		for (Map.Entry<?, ?> entry : t.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public synchronized Object remove(Object key) {
		// A removed key that is put again moves to the end.
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		order.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// Enumerates a copy, so later puts do not disturb an enumeration in progress.
		return Collections.enumeration(new LinkedHashSet<Object>(order));
	}

	@Override
	public Enumeration<?> propertyNames() {
		// Returns only this table's keys, so keys from a defaults table are not listed.
		return keys();
	}

	@Override
	public synchronized Set<Object> keySet() {
		return new LinkedHashSet<Object>(order);
	}

	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (Object key : order) {
			map.put(key, get(key));
		}
		// A snapshot: setValue on a returned entry does not change these properties.
		return map.entrySet();
	}

	/**
	 * Stores a mapping with methods as "column = Class.method(args)", further methods on the
	 * following lines, the form that AbstractJobParser.parseDataMappingInfo reads back.
	 */
	public Object setProperty(String field, String column, String methods) {
		return setProperty(field, column + " = " + methods);
	}
}
