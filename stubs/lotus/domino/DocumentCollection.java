/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.List;

public class DocumentCollection implements Base {

	private final List<Document> documents;

	DocumentCollection(List<Document> documents) {
		this.documents = documents;
	}

	public int getCount() {
		return documents.size();
	}

	/**
	 * Positions start at 1.
	 */
	public Document getNthDocument(int n) {
		return n >= 1 && n <= documents.size() ? documents.get(n - 1) : null;
	}

	@Override
	public void recycle() {
	}

}
