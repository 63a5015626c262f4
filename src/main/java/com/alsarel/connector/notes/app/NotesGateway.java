/*
 * Reads documents from a Domino server and turns them into queue records. query opens a session
 * and walks databases, either from the server directory filtered by include and exclude paths or
 * from the include list itself. Each open database is read through a named view or through a
 * formula search or modified-documents set. In the count pass it only adds document counts to
 * totalCount. In the dump pass each document's key map goes to the IUD callback, documents marked
 * as insert or update are queued with an -IUD- tag, and keys the callback still holds become D
 * records.
 */
package com.alsarel.connector.notes.app;

import com.alsarel.connector.adapters.IUDCallback;
import com.alsarel.connector.notes.util.NotesConfig;
import com.alsarel.connector.notes.util.NotesUtils;
import com.alsarel.connector.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotesGateway {

	private static Logger log = LoggerFactory.getLogger(NotesGateway.class);

	private BlockingQueue<Map<Object, Object>> queue = null;
	private NotesConfig config;

	private Session session;
	private ValueFactory factory;
	private IUDCallback callback;

	/**
	 * Zero means no cap; otherwise it caps documents read per database and, in test mode, the
	 * total number of queued rows.
	 */
	private int maxRows = 0;
	/**
	 * Counts every map queued, D records included, whereas fetchCount counts each valid document
	 * read whether it was queued or not.
	 */
	private int rowCount = 0;
	private int fetchCount = 0;

	private int totalCount = 0;

	/**
	 * Checked at the start of each database, so a stop requested from outside lets the current
	 * database finish.
	 */
	private boolean stop = false;
	private boolean test = false;

	public NotesGateway(NotesConfig config, BlockingQueue<Map<Object, Object>> queue) {
		this.config = config;
		this.queue = queue;
	}

	public void setTestMode(boolean mode) {
		this.test = mode;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void query(IUDCallback callback) throws Exception {

		try {
			// NOTE DO NOT MOVE TO constructor, DO NOT ENCAPSULATE
			if (!config.isIiop()) {
				// Local (non-IIOP) Notes calls need the current thread initialised, and
				// stermThread in the finally block ends that on the same thread, so the pair stays
				// inside this method.
				NotesThread.sinitThread();
			}

			log.info("\n\n{} started.", ((config.needCount() ? "Notes client" : "Record dump")));

			this.session = NotesSession.create(config);

			log.info("Session created. ");

			this.factory = new ValueFactory(config);

			// May be null in the count pass; inside query every use of it is reached only when
			// needCount() is false.
			this.callback = callback;

			// Test mode first checks that the configured date pattern can convert a Notes time.
			if (this.test) {
				testDateTime();
			}

			// includeNSFOnly reads only the listed include paths; otherwise the whole server
			// directory is walked.
			if (!config.includeNSFOnly()) {
				getDbDirectory();
			} else {
				getDatabase();
			}

			// IU키관련 문서가 삭제된 경우 삭제처리 위해 한번 더 돌린다
			if (!config.needCount())
				putDatabasesD();

			if (config.needCount()) {
				log.debug("Found {} records.", totalCount);
			}
		} finally {
			// Runs even when reading fails, so the session is recycled and the Notes thread ended
			// on every path.
			NotesUtils.recycleQuietly(session);

			if (!config.isIiop()) {
				NotesThread.stermThread();
			}
		}
	}

	public void stop() {
		this.stop = true;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	public int getFetchCount() {
		return this.fetchCount;
	}

	public int getTotalCount() {
		return this.totalCount;
	}

	/**
	 * Uses the same thread and session setup as query but only logs each database path; the
	 * factory and callback stay unset.
	 */
	public void scan() throws Exception {
		try {
			if (!config.isIiop()) {
				NotesThread.sinitThread();
			}

			log.info("\n\n{} started.", ((config.needCount() ? "Notes client" : "Record dump")));

			this.session = NotesSession.create(config);

			log.info("Session created. ");

			scanDatabase();
		} finally {
			NotesUtils.recycleQuietly(session);

			if (!config.isIiop()) {
				NotesThread.stermThread();
			}
		}
	}

	private void scanDatabase() throws Exception {

		DbDirectory dbdir = null;
		Database db = null;

		try {
			dbdir = session.getDbDirectory(config.getServer(config.isIiop()));
			db = dbdir.getFirstDatabase(DbDirectory.DATABASE);

			while (db != null) {
				log.info("Path: {}", db.getFilePath());
				// Each handle is recycled before the next one is fetched, so a long directory does
				// not hold every database's native memory.
				NotesUtils.recycleQuietly(db);

				db = dbdir.getNextDatabase();
			}
		}

		catch (NotesException e) {
			log.error("", e);
		} finally {
			NotesUtils.recycleQuietly(db);
			NotesUtils.recycleQuietly(dbdir);
		}
	}

	/**
	 * Walks every database in the server directory and opens and reads each path that passes the
	 * include and exclude filters.
	 */
	private void getDbDirectory() throws Exception {

		DbDirectory dbdir = null;
		Database db = null;

		try {
			dbdir = session.getDbDirectory(config.getServer(config.isIiop()));
			db = dbdir.getFirstDatabase(DbDirectory.DATABASE);

			while (db != null) {
				// Returning here still runs the finally block, which recycles the current handle
				// and the directory.
				if (stop) {
					return;
				}
				// The directory's handle, recycled before the next one is read.
				Database found = db;

				if (config.needCount()) {
					log.debug("{}", db.getFilePath());
				}

				if (accept(config.getIncludes(), config.getExcludes(), db.getFilePath())) {
					try {
						// db now points at the opened database, a separate handle from found, so
						// the two are recycled separately below.
						db = (config.isIiop()) ? dbdir.openDatabase(db.getFilePath(), false)
								: dbdir.openDatabase(db.getFilePath());

						if (isOpenDB(db)) {
							getDatabase(db);
						}

					} catch (NotesException e) {
						// An error in one database is logged and the walk moves on to the next
						// one.
						log.error("", e);
					} finally {
						NotesUtils.recycleQuietly(db);
					}
				}

				NotesUtils.recycleQuietly(found);
				db = dbdir.getNextDatabase();
			}
		}

		catch (NotesException e) {
			// A directory-level error ends the walk; it is logged and not rethrown.
			log.error("", e);
		} finally {
			NotesUtils.recycleQuietly(db);
			NotesUtils.recycleQuietly(dbdir);
		}
	}

	/**
	 * Treats each include entry as a database path on the server; only the exclude filter applies,
	 * and separators are not normalised here.
	 */
	private void getDatabase() throws Exception {

		String[] dbs = config.getIncludes();
		Database db = null;

		for (String dbpath : dbs) {
			if (stop) {
				return;
			}

			if (config.needCount()) {
				log.debug("{}", dbpath);
			}

			if (accept(config.getExcludes(), dbpath)) {
				try {
					db = session.getDatabase(config.getServer(config.isIiop()), dbpath);
					if (isOpenDB(db)) {
						getDatabase(db);
					}

				} catch (NotesException e) {
					log.error("", e);
				} finally {
					// Each database is recycled before the next path, even when reading it failed.
					NotesUtils.recycleQuietly(db);
				}
			}
		}
	}

	/**
	 * Returns true for a handle that is already open, otherwise tries openWithFailover on the
	 * configured server; on failure it warns and returns false so the caller skips the database.
	 */
	private boolean isOpenDB(Database db) throws Exception {
		// already opened
		if (db.isOpen())
			return true;

		// need to open
		if (db.openWithFailover(config.getServer(), db.getFilePath()))
			return true;

		warnOpenDB(db.getFilePath());
		// In skip mode, setUp with this path runs for the unopenable database, except in the count pass.
		if (config.isSkip() && !config.needCount())
			this.callback.setUp(db.getFilePath()); // If Skip mode is true but db fails to be open, delete previous
													// records of the DB.
		return false;
	}

	private void warnOpenDB(String db) {
		String msg = "database '" + db + "' does not exist or cannot be opened.";
		log.warn(msg);
		if (config.needCount() || this.maxRows != 0) // 테스트 수집 등과 같이 결과로 화면에서 확인하는 경우.
			System.out.println("\n" + msg);
	}

	/**
	 * Loads the database ACL once and passes its entries to every document read. It reads through
	 * the view when a view name is configured and through a document collection otherwise.
	 */
	@SuppressWarnings("unchecked")
	private void getDatabase(Database db) throws Exception {
		ACL acl = null;

		try {
			acl = db.getACL();
			List<ACLEntry> aclList = getACL(acl);

			if (granted(aclList, session.getUserName())) {
				if (StringUtils.isNotEmpty(config.getViewName())) {
					getView(db, aclList);
				} else {
					getDocument(db, aclList);
				}
			}
		} catch (NotesException e) {
			log.error("", e);
		} finally {
			NotesUtils.destroy(acl);
		}
	}

	private List<ACLEntry> getACL(ACL acl) throws NotesException {
		List<ACLEntry> list = new ArrayList<ACLEntry>();

		// Entries are kept in ACL order; the list is empty when the ACL has no entries.
		for (ACLEntry entry = acl.getFirstEntry(); entry != null; entry = acl.getNextEntry()) {
			list.add(entry);
		}

		return list;
	}

	@SuppressWarnings("unused")
	private boolean granted(List<ACLEntry> aclList, String username) {
		return true;
	}

	@SuppressWarnings("unchecked")
	private void getView(Database db, List<ACLEntry> aclList) throws Exception {
		ViewEntryCollection entries = null;
		View view = null;

		try {
			view = db.getView(config.getViewName());
			// A database without the view is skipped, so nothing is counted or queued for it.
			if (view == null) {
				return;
			}

			entries = view.getAllEntries();
			// Caps entries per database. For example, maxRows 50 with 120 entries gives 50, and
			// maxRows 0 gives all 120.
			int count = maxRows == 0 ? entries.getCount() : Math.min(maxRows, entries.getCount());

			if (!config.needCount()) {
				log.debug("{}\n\t{} - {} documents", db.getTitle(), db.getFilePath(), count);
				getDocuments(db.getFilePath(), null, entries, aclList, count);
			} else {
				totalCount += count;
			}
		} finally {
			NotesUtils.recycleQuietly(entries);
			NotesUtils.recycleQuietly(view);
		}
	}

	@SuppressWarnings("unchecked")
	private void getDocument(Database db, List<ACLEntry> aclList) throws Exception {
		DocumentCollection docs = null;

		try {
			if (StringUtils.isNotEmpty(config.getFormula())) {
				docs = db.search(config.getFormula());
			} else {
				docs = db.getModifiedDocuments(null, 1);
			}

			// Same cap as for views; this count decides how many documents getDocuments reads by
			// position.
			int count = maxRows == 0 ? docs.getCount() : Math.min(maxRows, docs.getCount());

			if (config.needCount()) {
				totalCount += count;
			} else {
				log.debug("{}\n\t{} - {} documents", db.getTitle(), db.getFilePath(), count);
				getDocuments(db.getFilePath(), docs, null, aclList, count);
			}
		} finally {
			NotesUtils.recycleQuietly(docs);
		}
	}

	/**
	 * Reads documents 1 to count by position from docs or, when docs is null, from the view
	 * entries, and queues those that the callback marks as insert or update. setUp and tearDown
	 * bracket each call, so the callback handles one database at a time.
	 */
	@SuppressWarnings("unchecked")
	public void getDocuments(String dbpath, DocumentCollection docs, ViewEntryCollection entries, List<ACLEntry> aclList,
			int count) throws Exception {
		Vector viewNames = null;
		ViewEntry entry = null;
		Document doc = null;

		try {
			callback.setUp(dbpath); // DB단위 INDEX Merge 사용 위해 삭제 존재시 삭제가 필요한 DB dir을 지워준다

			if (docs == null) {
				// Column names come from the view, and the values below are paired with them by
				// position.
				viewNames = entries.getParent().getColumnNames();
			}

			// getNthEntry and getNthDocument count from 1, which sets the loop bounds.
			for (int i = 1; i <= count; i++) {
				// Filled only for view reads and kept in column order; a pair with a null name or
				// value is left out.
				Map<String, String> viewFields = new LinkedHashMap<String, String>();

				if (docs == null) {
					entry = entries.getNthEntry(i);
					if (entry != null) {
						if (entry.isValid()) {
							Vector viewValues = entry.getColumnValues();
							if (viewNames != null && viewValues != null) {
								for (int k = 0; k < viewValues.size(); k++) {
									if (viewNames.elementAt(k) != null && viewValues.elementAt(k) != null) {
										viewFields.put(viewNames.elementAt(k).toString(),
												viewValues.elementAt(k).toString());
									}
								}
							}
							doc = entry.getDocument();
						}
						// The entry is recycled as soon as its values and document are taken, so
						// handles do not pile up over a large view.
						NotesUtils.recycleQuietly(entry);
						entry = null;
					}
				} else {
					doc = docs.getNthDocument(i);
				}

				if (doc != null) {
					if (doc.isValid()) {
						DateTime dt = doc.getLastModified(); // meta data processing

						// A document without a last-modified time still counts in fetchCount but
						// never reaches the callback or the queue.
						if (dt != null) {
							Map<Object, Object> pkmap = putNotesIU(doc, aclList, viewFields); // index merge조회를 위하여
																								// 설정 필요 fail 문서
																								// checkins
							String iud = callback.getIUD(pkmap,
									NotesUtils.toJavaDate(config.getDatePattern(), dt));
							if (iud != null) { // A or U // D는 IndexMerge에서 잡힌다. putNotesD에서도 있음.
								Map<Object, Object> values = factory.getValues(doc, aclList, viewFields, session); // 변경시점 데이터 설정

								values.put("-IUD-", iud);

								// put waits while the queue has no room, so reading moves at the
								// pace of whatever drains it.
								queue.put(values);
								rowCount++;

								// In test mode reading stops as soon as the queued row count
								// reaches maxRows. This return skips putNotesD but still runs
								// tearDown.
								if (test && rowCount == maxRows) {
									stop();
									return;
								}
							}
						}
						fetchCount++;
					}
					NotesUtils.recycleQuietly(doc);
					doc = null;
				}
			}

			// Runs once all documents are read and turns every key the callback still holds into a
			// D record.
			putNotesD(); // from IndexMerge delete fail recover index put result
		} catch (NotesException e) {
			log.error("", e);
		} finally {
			// Runs on success, on a Notes error and on the early test-mode return.
			callback.tearDown(); // DB 단위 IndexMerge 끝
			NotesUtils.recycleQuietly(doc);
			NotesUtils.recycleQuietly(entry);
		}
	}

	/**
	 * After every database is read, sends one D record per key of each unread index from the
	 * callback; a null list sends nothing.
	 */
	@SuppressWarnings("unchecked")
	private void putDatabasesD() throws Exception {

		ArrayList<ConcurrentHashMap<String, Object>> indexes = callback.getUnreadIndex(); // for recurrsive indexs with
																							// merge
		if (indexes != null) {
			for (ConcurrentHashMap<String, Object> index : indexes) {
				if (CollectionUtils.isNotEmpty(index.keySet())) {
					Set<String> set = new HashSet<String>(); // avoid duplicate key delete job
					for (Enumeration<String> e = index.keys(); e.hasMoreElements();) {
						set.add(e.nextElement());
					}

					for (String key : set) {
						Map<Object, Object> values = new HashMap<Object, Object>(2);

						// A D record carries only the key under the primary column and the -IUD-
						// tag.
						values.put(config.getPrimaryColumn(), key);
						values.put("-IUD-", "D");

						queue.put(values);
						rowCount++;
					}
				}
			}
		}
	}

	/**
	 * If Notes throws, the error goes to the caller rather than an incomplete map.
	 */
	private Map<Object, Object> putNotesIU(Document doc, List<ACLEntry> aclList, Map<String, String> viewFields) throws NotesException {
		Map<Object, Object> pkmap = new HashMap<Object, Object>(2);
		pkmap.put(config.getPrimaryColumn(),
				factory.getValue(doc, aclList, viewFields, config.getPrimaryColumn(), session));
		// The universal ID goes in under _PK next to the primary-column value, so the callback
		// gets both keys.
		pkmap.put("_PK", doc.getUniversalID());
		return pkmap;
	}

	private void putNotesD() throws InterruptedException {
		if (CollectionUtils.isNotEmpty(callback.keySet())) {

			for (String key : callback.keySet()) {
				Map<Object, Object> values = new HashMap<Object, Object>(2);

				values.put(config.getPrimaryColumn(), key);
				values.put("-IUD-", "D");

				queue.put(values);
				rowCount++;
			}
		}
	}

	/**
	 * Backslashes become forward slashes before matching. A path matching any exclude is rejected;
	 * otherwise a null or empty includes list lets it through, and a non-empty list must match it.
	 */
	private static boolean accept(String[] includes, String[] excludes, String str) {
		String nstr = FilenameUtils.separatorsToUnix(str);
		return !Utils.startsWithAny(nstr, excludes) && (!ArrayUtils.isNotEmpty(includes) || Utils.startsWithAny(nstr, includes));
	}

	/**
	 * Unlike the three-argument form, this one matches the path as given.
	 */
	private static boolean accept(String[] excludes, String str) {
		return !Utils.startsWithAny(str, excludes);
	}

	/**
	 * Prints the server's GMT time and converts it with the configured pattern; an
	 * UnsatisfiedLinkError is rethrown with that time and a suggested pattern in its message.
	 */
	private void testDateTime() throws Exception {
		DateTime base = session.createDateTime(new Date());
		try {
			System.out.println("NOTES GMT TIME: " + base.getGMTTime());
			NotesUtils.toJavaDate(config.getDatePattern(), base);
		} catch (UnsatisfiedLinkError e) {
			throw new UnsatisfiedLinkError(
					"Set datetime_pattern to 'yyyy-MM-dd a HH:mm:ss z' for " + base.getGMTTime() + e.getMessage());
		}
	}

}
