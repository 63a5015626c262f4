/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.List;
import java.util.Vector;

public class View implements Base {

	private final String name;
	private final Vector<String> columns;
	private final List<Document> documents;

	View(String name, Vector<String> columns, List<Document> documents) {
		this.name = name;
		this.columns = columns;
		this.documents = documents;
	}

	public String getName() {
		return name;
	}

	public Vector<String> getColumnNames() {
		return columns;
	}

	public ViewEntryCollection getAllEntries() {
		return new ViewEntryCollection(this, documents);
	}

	@Override
	public void recycle() {
	}

}
