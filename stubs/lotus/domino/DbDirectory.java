/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Lists the .nsf files below the server folder, in path order.
 */
public class DbDirectory implements Base {

	public static final int DATABASE = 1;

	private final File folder;
	private List<String> paths;
	private int next;

	DbDirectory(File folder) {
		this.folder = folder;
	}

	/**
	 * Type is ignored here; Notes lists only databases of the type asked for.
	 */
	public Database getFirstDatabase(int type) throws NotesException {
		if (!folder.isDirectory()) {
			throw new NotesException(4005, "Server '" + folder + "' does not exist");
		}
		paths = new ArrayList<String>();
		for (File file : FileUtils.listFiles(folder, new String[] { "nsf" }, true)) {
			paths.add(FilenameUtils.separatorsToUnix(folder.toPath().relativize(file.toPath()).toString()));
		}
		Collections.sort(paths);
		next = 0;
		return getNextDatabase();
	}

	public Database getNextDatabase() {
		return next < paths.size() ? new Database(folder, paths.get(next++)) : null;
	}

	public Database openDatabase(String path) throws NotesException {
		Database db = new Database(folder, path);
		if (!db.openWithFailover(null, path)) {
			throw new NotesException(4063, "File does not exist: " + path);
		}
		return db;
	}

	public Database openDatabase(String path, boolean failover) throws NotesException {
		return openDatabase(path);
	}

	@Override
	public void recycle() {
	}

}
