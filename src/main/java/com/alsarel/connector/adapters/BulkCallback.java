/*
 * Callback for runs without change tracking: every record is reported as a bulk insert, setup and
 * teardown do nothing, and both getters return null because no keys or old indexes are kept.
 */
package com.alsarel.connector.adapters;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No-operation IUDCallback
 *
 */
public class BulkCallback implements IUDCallback {
	@Override
	public void setUp(String id) {}
	
	@Override
	public void tearDown() {}
	
	@Override
	public String getIUD(Map<Object, Object> map, Object entry) {
		return "B";   // Bulk Insert
	}
	
	@Override
	public Set<String> keySet() {
		return null;
	}

	@Override
	public ArrayList<ConcurrentHashMap<String, Object>> getUnreadIndex() throws Exception {
		return null;
	}
}
