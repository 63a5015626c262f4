/*
 * Decides for each output record whether to bulk insert, insert, update or skip it, by comparing
 * the record with the entry stored for the same primary key in the previous run. Each id's index
 * is a serialized map saved under an "index" subdirectory. A per-job properties map file records
 * which file holds each id's index. The calls must run in this order: oneTimeSetUp, then for each
 * id setUp, getIUD once per record and tearDown, then oneTimeTearDown. Subclasses supply only how
 * a primary key is read from a record.
 */
package com.alsarel.connector.adapters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract IUDCallback using properties for serializing ConcurrentHashMap.
 *
 */
public abstract class AbstractIUDCallback implements IUDCallback {
	private static Logger log = LoggerFactory.getLogger(AbstractIUDCallback.class);
	
	protected transient String jobID;
	protected transient boolean incremental = false;
	protected transient File directory;
	protected transient File index;
	
	/**
	 * orgFiles maps each id to its index file name as loaded from the last run. getIndexFile
	 * removes the ids it reuses, so what remains are files this run did not take over. revFiles
	 * maps ids to the file names this run writes.
	 */
	protected Properties orgFiles = new Properties();
	protected Properties revFiles = new Properties();
	
	/**
	 * orgIndex is the previous run's key-to-entry map for the current id, and getIUD shrinks it as
	 * keys match. revIndex collects this run's entries; the one map serves every id and is cleared
	 * after each save.
	 */
	protected ConcurrentHashMap<String, Object> orgIndex;
	protected ConcurrentHashMap<String, Object> revIndex;
	
	public AbstractIUDCallback(String jobID, boolean incremental, File directory) {
		this.jobID = jobID;
		this.incremental = incremental;
		this.directory = new File(directory, "index");
		this.revIndex = new ConcurrentHashMap<String, Object>();
	}
	
	public void oneTimeSetUp() throws IOException {
		FileUtils.forceMkdir(directory);
		
		File file = getMapFile();
		// A map file left from an earlier run is loaded even in bulk mode, so its old index files
		// get deleted in oneTimeTearDown; without one, an incremental run starts from empty maps.
		if (file.exists()) {
			InputStream input = null;
			try {
				input = new FileInputStream(getMapFile());
				orgFiles.load(input);
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
	}
	
	/**
	 * Writes revFiles as the new map file, then deletes every file still named in orgFiles. In
	 * bulk mode that is every old file; in incremental mode it is those whose ids never reused
	 * their old name.
	 */
	public void oneTimeTearDown() throws IOException {
		OutputStream output = null;
		try {
			output = new FileOutputStream(getMapFile());
			revFiles.store(output, "");
			
			if (!orgFiles.isEmpty()) {
				for (Object fname : orgFiles.values()) {
					FileUtils.forceDelete(new File(directory, (String)fname));
				}
			}
		} finally {
			IOUtils.closeQuietly(output);
		}
	}

	@Override
	public void setUp(String id) throws FileNotFoundException {
		// With incremental on, the id's old file name is taken over, so tearDown overwrites that
		// file. Otherwise, or when no old file exists, a fresh random name is used.
		index = getIndexFile(id, incremental);
		
		if (incremental) {
			// An index file that was never written, as for a database that could not be opened,
			// counts as no earlier index.
			if (index != null && index.exists()) {
				InputStream input = new FileInputStream(index);
				orgIndex = (ConcurrentHashMap<String, Object>) SerializationUtils.deserialize(input);
			} else {
				index = getIndexFile(id, false);
				orgIndex = new ConcurrentHashMap<String, Object>();
			}
		}
	}
	
	@Override
	public void tearDown() throws FileNotFoundException {
		OutputStream output = new FileOutputStream(index);
		SerializationUtils.serialize(revIndex, output);
		revIndex.clear();
		
		if (incremental && orgIndex != null) {
			orgIndex.clear();
			orgIndex = null;
		}
	}

	@Override
	public String getIUD(Map<Object, Object> map, Object entry) {
		String key = getPrimaryKey(map);
		if (key == null) {
			log.warn("Cannot resolve __pk__ given input columns: {}", map.keySet().toString());
			return null;
		} else {
			revIndex.put(key, entry);
		}

		if (!incremental) {
			return "B";   // Bulk Insert
		}
		
		// Removing matched keys leaves orgIndex with only the keys this run never produced, which
		// keySet then exposes. For example, old {a=1, b=2} with entries a=1 and c=3 gives null,
		// then I, and leaves b.
		Object old = orgIndex.remove(key);
		if (old == null) {
			return "I";   // Insert
		} else if (!old.equals(entry)) {
			return "U";   // Update
		} else {
			return null;
		}
	}
	
	@Override
	public Set<String> keySet() {
		return incremental ? orgIndex.keySet() : null;
	}
	
	protected File getMapFile() throws IOException {
		return new File(directory, jobID + ".idx");
	}
	
	protected File getIndexFile(String id, boolean reuse) {
		String fname = reuse ? (String)orgFiles.remove(id) : UUID.randomUUID().toString();
		if (fname != null) {
			revFiles.setProperty(id, fname);
			return new File(directory, fname);
		}
		return null;
	}
	
	/**
	 * Loads the old indexes of ids still listed in orgFiles, that is, ids no setUp has taken over
	 * yet.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<ConcurrentHashMap<String, Object>> getUnreadIndex() throws Exception {
		ArrayList<ConcurrentHashMap<String, Object>> indexes = new ArrayList<ConcurrentHashMap<String, Object>>();
		if (incremental) {
			for (Map.Entry<Object, Object> entry : orgFiles.entrySet()) {
				InputStream input = new FileInputStream(new File(directory, (String)entry.getValue()));
				indexes.add((ConcurrentHashMap<String, Object>) SerializationUtils.deserialize(input));
			}
		}
		return indexes;
	}
	
	protected abstract String getPrimaryKey(Map<Object, Object> map);
}
