/*
 * Feeds Notes records into the queue from its own thread. run builds a gateway over the job's
 * config and caps its rows at the configured limit. When the listOnly option is set it only lists
 * database paths. Otherwise it makes two queries: a count pass with no callback that fills
 * totalCount, then a dump pass that sends records through the index callback. Feed and fetch
 * counts come from the gateway once run has created it.
 */
package com.alsarel.connector.notes;

import com.alsarel.connector.adapters.IUDCallback;
import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.notes.app.NotesGateway;
import com.alsarel.connector.notes.job.NotesJob;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.ConnectorUtils;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotesFeeder implements Feeder {

	private static Logger log = LoggerFactory.getLogger(NotesFeeder.class);

	private NotesJob job = null;
	private BlockingQueue<Map<Object, Object>> queue = null;
	private int totalCount = UNKNOWN;
	private NotesGateway notes = null;
	private IUDCallback callback;

	public NotesFeeder(NotesJob job, BlockingQueue<Map<Object, Object>> queue, IUDCallback callback) {
		this.job = job;
		this.queue = queue;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			this.notes = new NotesGateway(job.getConfig(), queue);
			notes.setMaxRows(job.getConfig().getLimitCount());

			if (Config.hasOption("listOnly")) {
				notes.scan();
			} else {
				this.queryTotalCount();

				// The flag lives on the shared config, so it must be switched off before the dump
				// query or that query would only count again.
				job.getConfig().needCount(false);
				notes.query(callback);
			}

		} catch (Throwable e) {
			log.error("", e);
			ConnectorUtils.exit(NotesFeeder.class, e);
		}
	}

	@Override
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getFeedCount() {
		return (notes != null) ? notes.getRowCount() : 0;
	}

	@Override
	public int getFetchCount() {
		return (notes != null) ? notes.getFetchCount() : 0;
	}

	@Override
	public void after() throws Exception {
	}

	private void queryTotalCount() {

		// Stays -1 if the count query throws, since that error is only logged.
		totalCount = -1;

		try {
			job.getConfig().needCount(true);
			// A null callback works here because the gateway only uses the callback when needCount
			// is false.
			notes.query(null);
			this.setTotalCount(notes.getTotalCount());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

}
