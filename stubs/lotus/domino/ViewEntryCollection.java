/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.List;

public class ViewEntryCollection implements Base {

	private final View view;
	private final List<Document> documents;

	ViewEntryCollection(View view, List<Document> documents) {
		this.view = view;
		this.documents = documents;
	}

	public int getCount() {
		return documents.size();
	}

	/**
	 * Positions start at 1.
	 */
	public ViewEntry getNthEntry(int n) {
		return n >= 1 && n <= documents.size() ? new ViewEntry(view, documents.get(n - 1)) : null;
	}

	public View getParent() {
		return view;
	}

	@Override
	public void recycle() {
	}

}
