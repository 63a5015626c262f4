/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

/**
 * One document of a database file; attachments become "$FILE" items, as in Notes.
 */
public class Document implements Base {

	private final Database database;
	private final JsonNode node;
	private final File mime;
	private final Vector<Item> items = new Vector<Item>();
	private final Map<String, File> attachments = new LinkedHashMap<String, File>();

	Document(Database database, File dir, JsonNode node) {
		this.database = database;
		this.node = node;
		this.mime = node.hasNonNull("mime") ? new File(dir, node.get("mime").asText()) : null;

		for (Iterator<Map.Entry<String, JsonNode>> it = node.path("items").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			JsonNode value = field.getValue();
			if (value.has("richtext")) {
				items.add(new RichTextItem(field.getKey(), value.get("richtext").asText()));
			} else {
				Vector<Object> values = new Vector<Object>();
				for (JsonNode element : value.isArray() ? value : java.util.List.of(value)) {
					values.add(element.isNumber() ? (Object) element.asDouble() : element.asText());
				}
				items.add(new Item(field.getKey(), 0, values));
			}
		}
		for (JsonNode attachment : node.path("attachments")) {
			File file = new File(dir, attachment.asText());
			attachments.put(file.getName(), file);
			items.add(new Item("$FILE", Item.ATTACHMENT, new Vector<Object>(java.util.List.of(file.getName()))));
		}
	}

	/**
	 * Always true in this stub; in Notes a deletion stub is not valid.
	 */
	public boolean isValid() {
		return true;
	}

	public String getUniversalID() {
		return node.path("universalId").asText();
	}

	public String getNoteID() {
		return node.path("noteId").asText();
	}

	public DateTime getCreated() {
		return new DateTime(Date.from(Instant.parse(node.path("created").asText())));
	}

	public DateTime getLastModified() {
		return new DateTime(Date.from(Instant.parse(node.path("lastModified").asText())));
	}

	public Database getParentDatabase() {
		return database;
	}

	/**
	 * The raw MIME message the document names, read through javax.mail; null without one.
	 */
	public MIMEEntity getMIMEEntity() throws NotesException {
		if (mime == null) {
			return null;
		}
		try (InputStream input = new FileInputStream(mime)) {
			MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()), input);
			message.getContent();
			return new MIMEEntity(message, null, null, 0);
		} catch (Exception e) {
			throw new NotesException(4000, "Cannot read MIME '" + mime + "': " + e.getMessage());
		}
	}

	/**
	 * The values of the first item of that name, in any case; empty when there is none.
	 */
	public Vector<Object> getItemValue(String name) {
		for (Item item : items) {
			if (item.getName().equalsIgnoreCase(name)) {
				return new Vector<Object>(item.values);
			}
		}
		return new Vector<Object>();
	}

	public Vector<Item> getItems() {
		return items;
	}

	public EmbeddedObject getAttachment(String name) {
		File file = attachments.get(name);
		return file != null ? new EmbeddedObject(file) : null;
	}

	@Override
	public void recycle() {
	}

}
