/*
 * Index callback for a Notes job, built from the job's ID, incremental flag and target directory,
 * and keyed by each document's primary-column value cast to String.
 */
package com.alsarel.connector.notes;

import com.alsarel.connector.adapters.AbstractIUDCallback;
import com.alsarel.connector.notes.job.NotesJob;

import java.util.Map;

public class NotesIndex extends AbstractIUDCallback {

	private NotesJob job;

	public NotesIndex(NotesJob job) {
		super(job.getID(), job.isIncremental(), job.getTargetDir());
		this.job = job;
	}

	@Override
	protected String getPrimaryKey(Map<Object, Object> document) {
		return (String) document.get(job.getPrimaryColumn());
	}

}
