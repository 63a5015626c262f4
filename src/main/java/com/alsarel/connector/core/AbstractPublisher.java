/*
 * Base for publisher threads: holds the rolling output writers, the shared record formatter and
 * per-thread counters that the manager sums. Subclasses open writers through createWriter, pick
 * one per record with getWriter and tally the operation with incrementIUD, both keyed by the same
 * operation codes.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.core.format.Formatter;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.util.RollingWriter;

import java.io.File;
import java.io.IOException;

public abstract class AbstractPublisher implements Publisher {

	protected static final String FILENAME_PREFIX = "-data-";

	protected RollingWriter writer = null;
	protected RollingWriter iWriter = null;
	protected RollingWriter uWriter = null;
	protected RollingWriter dWriter = null;

	protected Formatter formatter;

	protected int completedCount = 0;
	protected int errorCount = 0;
	protected int skipCount = 0;
	/**
	 * Indexed 0 insert, 1 update, 2 delete, the order callers of getIUDCounts read.
	 */
	protected int[] IUDCounts = {0, 0, 0};

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getSkipCount() {
		return skipCount;
	}

	/**
	 * Returns the array itself, so later increments show through to the caller.
	 */
	public int[] getIUDCounts() {
		return IUDCounts;
	}

	public static void safeClose(RollingWriter writer) {
		if(writer != null) writer.close();
	}

	protected static RollingWriter createWriter(Job job, String prefix) throws IOException {
		RollingWriter writer = new RollingWriter(job.getCharset(), job.getMaxFileSize());
		writer.setFile(getFileName(job, prefix));
		return writer;
	}

	/**
	 * Any code other than update or delete, null included, selects the insert writer, matching how
	 * incrementIUD counts it.
	 */
	protected RollingWriter getWriter(String iud) {
		return Constant.IUD_UPDATE.equals(iud)
				? uWriter : Constant.IUD_DELETE.equals(iud)
				? dWriter : iWriter;
	}

	protected void incrementIUD(String iud) {
		if (Constant.IUD_UPDATE.equals(iud)) ++IUDCounts[1];
		else if (Constant.IUD_DELETE.equals(iud)) ++IUDCounts[2];
		else ++IUDCounts[0];
	}

	/**
	 * Example: target /out, prefix U, thread id 17, format csv gives /out/online/U-data-17.csv;
	 * the thread id keeps files of parallel publisher threads apart.
	 */
	private static String getFileName(Job job, String prefix) {
		return new StringBuffer(job.getTarget())
				.append(File.separator)
				.append("online").append(File.separator)
				.append(prefix)
				.append(FILENAME_PREFIX)
				.append(Thread.currentThread().getId())
				.append('.')
				.append(job.getFormat())
				.toString();
	}

}
