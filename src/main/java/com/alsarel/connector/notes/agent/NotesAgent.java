/*
 * Runs a one-off test query against Notes and returns the collected rows. The queue itself is the
 * result: the gateway fills it in test mode and stops once maxRows rows are queued.
 */
package com.alsarel.connector.notes.agent;

import com.alsarel.connector.adapters.BulkCallback;
import com.alsarel.connector.notes.app.NotesGateway;
import com.alsarel.connector.notes.util.NotesConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.ArrayUtils;

public class NotesAgent {

	private NotesConfig config;

	public NotesAgent(NotesConfig config) {
		this.config = config;
	}

	public Collection<Map<Object, Object>> queryForList(int maxRows) throws Exception {
		// Capacity equals maxRows, and ArrayBlockingQueue rejects a capacity below 1.
		BlockingQueue<Map<Object, Object>> queue = new ArrayBlockingQueue<Map<Object, Object>>(maxRows);

		NotesGateway notes = new NotesGateway(config, queue);
		notes.setMaxRows(maxRows);
		notes.setTestMode(true);

		removeAttachField();

		notes.query(new BulkCallback());
		return queue;
	}

	private void removeAttachField() {
		// Removes the attachment data field from the config object itself, so the change stays for
		// any later use of that config.
		int index = ArrayUtils.indexOf(config.getFieldNames(), "_ATTACHMENT.DATA");
		if (index != -1) {
			config.setFieldNames(ArrayUtils.remove(config.getFieldNames(), index));
		}
	}
}
