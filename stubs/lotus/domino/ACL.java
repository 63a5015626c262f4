/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.List;

public class ACL implements Base {

	private final List<ACLEntry> entries;
	private int next;

	ACL(List<ACLEntry> entries) {
		this.entries = entries;
	}

	public ACLEntry getFirstEntry() throws NotesException {
		next = 0;
		return getNextEntry();
	}

	public ACLEntry getNextEntry() throws NotesException {
		return next < entries.size() ? entries.get(next++) : null;
	}

	/**
	 * Does nothing here; in Domino, recycle frees the native object behind the ACL.
	 */
	@Override
	public void recycle() {
	}

}
