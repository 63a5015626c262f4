/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.io.File;
import java.util.Date;

public class Session implements Base {

	private final String server;
	private final String userName;

	Session(String server, String userName) {
		this.server = server;
		this.userName = userName;
	}

	public DbDirectory getDbDirectory(String server) throws NotesException {
		return new DbDirectory(folder(server));
	}

	/**
	 * The database is open when its file exists.
	 */
	public Database getDatabase(String server, String path) throws NotesException {
		Database db = new Database(folder(server), path);
		db.openWithFailover(server, path);
		return db;
	}

	public String getUserName() {
		return userName;
	}

	public DateTime createDateTime(Date date) {
		return new DateTime(date);
	}

	/**
	 * A MIME body is always kept as MIME here.
	 */
	public void setConvertMIME(boolean convert) {
	}

	@Override
	public void recycle() {
	}

	private File folder(String server) throws NotesException {
		String name = server != null ? server : this.server;
		if (name == null) {
			throw new NotesException(4005, "No server folder given");
		}
		return new File(name);
	}

}
