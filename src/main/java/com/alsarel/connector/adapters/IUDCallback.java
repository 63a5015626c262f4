package com.alsarel.connector.adapters;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IUDCallback is used for deciding on how to store output data.
 *
 */
public interface IUDCallback {
	/**
	 * Called once per id before its rows go to getIUD; tearDown follows.
	 */
	public void setUp(String id) throws FileNotFoundException;
	
	public void tearDown() throws FileNotFoundException;
	
	/**
	 * IUD 판단
	 * @return 'B' -- Bulk Insert, 'I' -- Insert, 'U' -- Update, null -- Do nothing
	 */
	public String getIUD(Map<Object, Object> map, Object entry);
	
	/**
	 * Keys seen in the earlier run but not yet in this one; null when no comparison is done.
	 */
	public Set<String> keySet();
	
	/**
	 * Earlier index maps for ids not set up in this run.
	 */
	public ArrayList<ConcurrentHashMap<String, Object>> getUnreadIndex() throws Exception;
}
