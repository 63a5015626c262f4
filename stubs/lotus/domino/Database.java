/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;

/**
 * A database is a JSON file at its path below the server folder:
 *
 * <pre>
 * { "title": "Sales",
 *   "acl": [ { "name": "-Default-", "level": 2, "roles": [ "[Reader]" ] } ],
 *   "views": [ { "name": "All", "columns": [ "Subject", "From" ] } ],
 *   "documents": [ { "universalId": "A1", "noteId": "8FA",
 *                    "created": "2024-01-01T10:00:00Z", "lastModified": "2024-01-02T10:00:00Z",
 *                    "items": { "Subject": "Hello", "Tags": [ "a", "b" ], "Body": { "richtext": "..." } },
 *                    "attachments": [ "files/report.pdf" ],
 *                    "mime": "files/message.eml" } ] }
 * </pre>
 *
 * Attachment and MIME files are named relative to the database file. Every view shows all
 * documents, and a search formula is not evaluated: search gives all documents too.
 */
public class Database implements Base {

	private final File folder;
	private final String path;

	private JsonNode root;
	private List<Document> documents;

	Database(File folder, String path) {
		this.folder = folder;
		this.path = FilenameUtils.separatorsToUnix(path);
	}

	public String getFilePath() {
		return path;
	}

	public String getFileName() {
		return FilenameUtils.getName(path);
	}

	public String getTitle() {
		return root.path("title").asText();
	}

	public boolean isOpen() {
		return root != null;
	}

	/**
	 * Reads the database file; false when it is missing or not a database.
	 */
	public boolean openWithFailover(String server, String path) {
		// Ignores both arguments; Domino opens the named file on the named server or a replica.
		File file = new File(folder, this.path);
		try {
			root = new ObjectMapper().readTree(file);
			documents = new ArrayList<Document>();
			for (JsonNode node : root.path("documents")) {
				documents.add(new Document(this, file.getParentFile(), node));
			}
			return true;
		} catch (IOException e) {
			root = null;
			return false;
		}
	}

	public ACL getACL() {
		List<ACLEntry> entries = new ArrayList<ACLEntry>();
		for (JsonNode node : root.path("acl")) {
			Vector<String> roles = new Vector<String>();
			for (JsonNode role : node.path("roles")) {
				roles.add(role.asText());
			}
			entries.add(new ACLEntry(node.path("name").asText(), node.path("level").asInt(), roles));
		}
		return new ACL(entries);
	}

	public Vector<View> getViews() {
		Vector<View> views = new Vector<View>();
		for (JsonNode node : root.path("views")) {
			Vector<String> columns = new Vector<String>();
			for (JsonNode column : node.path("columns")) {
				columns.add(column.asText());
			}
			views.add(new View(node.path("name").asText(), columns, documents));
		}
		return views;
	}

	public View getView(String name) {
		for (View view : getViews()) {
			if (view.getName().equalsIgnoreCase(name)) {
				return view;
			}
		}
		return null;
	}

	public DocumentCollection search(String formula) {
		return new DocumentCollection(documents);
	}

	/**
	 * The connector asks with no cutoff, which gives every document.
	 */
	public DocumentCollection getModifiedDocuments(DateTime since, int noteClass) {
		// Ignores both arguments, unlike Domino, which filters by note class and date.
		return new DocumentCollection(documents);
	}

	@Override
	public void recycle() {
	}

}
