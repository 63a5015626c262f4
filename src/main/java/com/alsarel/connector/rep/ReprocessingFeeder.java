/*
 * Walks the job's source directory tree depth-first with an explicit stack. Each regular file is
 * parsed into records, and each record is put on the shared blocking queue as a map from column
 * name to value, counted in feedCount. Files with a csv extension are read with their first line
 * as the header. All other files use a tagged format in which a line beginning with <__name__>
 * starts a field and the first tag seen starts every record. A failure in one file is logged and
 * the walk moves on, while an interrupt during queue.put ends the run.
 */
package com.alsarel.connector.rep;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.ReprocessingJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReprocessingFeeder implements Feeder {

	private static Logger log = LoggerFactory.getLogger(ReprocessingFeeder.class);

	private ReprocessingJob job;

	private BlockingQueue<Map<Object, Object>> queue = null;

	private int totalCount = UNKNOWN;
	private int feedCount = 0;

	public ReprocessingFeeder(ReprocessingJob job, BlockingQueue<Map<Object, Object>> queue) {
		this.job = job;
		this.queue = queue;
	}

	public void run() {
		// The record total is not counted in advance, so run sets it to -1.
		this.totalCount = -1;

		// 파일 경로를 받고, 해당 파일에 대해서 읽어 들인다.
		Stack<File> stack = new Stack<File>();
		stack.push(new File(job.getSource()));

		while (!stack.isEmpty()) {
			File dir = stack.pop();

			File[] found = dir.listFiles();
			// listFiles returns null for a path that is not a readable directory, so a source that
			// names a single file feeds nothing; empty directories are skipped as well.
			if (ArrayUtils.isEmpty(found))
				continue;

			for (File file : found) {
				if (file.isDirectory()) {
					stack.push(file);
				} else {
					try {
						log.debug("Processing file '{}'", file.getName());
						process(file);
					} catch (InterruptedException e) {
						log.error(e.getMessage(), e);
						// An interrupt stops the feeding; remaining stacked directories are not
						// visited.
						return;
					}
				}
			}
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
		return feedCount;
	}

	@Override
	public int getFetchCount() {
		// Every parsed record is queued, so the fetch count reported is the same as the feed
		// count.
		return feedCount;
	}

	@Override
	public void after() throws Exception {
	}

	private void process(File file) throws InterruptedException {
		String extension = FilenameUtils.getExtension(file.getName());

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(toInputStream(file), job.getSourceCharset()));

			// The extension is compared without regard to case, and a file with no extension goes
			// to the tagged reader.
			if ("csv".equalsIgnoreCase(extension)) {
				processCSV(reader);
			} else {
				processFGF(reader);
			}
		} catch (InterruptedException e) {
			// The interrupt is rethrown so that run can stop the walk, not just skip the file.
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Records already queued from the failed file stay queued and remain in feedCount.
			return;
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	private void processCSV(BufferedReader reader) throws InterruptedException, IOException {
		String header = reader.readLine();
		if (header != null) {
			// The header is lowercased and all whitespace is removed, so "Name, Title" becomes
			// "name,title"; split then drops empty tokens, so "a,,b" yields two column names.
			header = StringUtils.deleteWhitespace(header.toLowerCase());
			String[] columnNames = StringUtils.split(header, ',');
			CSVParser parser = CSVFormat.EXCEL.withHeader(columnNames).parse(reader);
			for (CSVRecord record : parser) {
				Map<Object, Object> columnMap = new HashMap<Object, Object>();
				for (String columnName : columnNames) {
					columnMap.put(columnName, record.get(columnName));
				}
				queue.put(columnMap);
				feedCount++;
			}
		}
	}

	private void processFGF(BufferedReader reader) throws InterruptedException, IOException {

		ReprocessingIterator it = new ReprocessingIterator(reader);
		while (it.hasNext()) {
			Map<Object, Object> columnMap = it.next();
			queue.put(columnMap);
			feedCount++;
		}
	}

	private static InputStream toInputStream(File file) throws FileNotFoundException {
		// BOMInputStream drops a leading UTF-8 byte order mark so that the first header or tag
		// starts at the first character.
		return new BOMInputStream(new FileInputStream(file));
	}

	/**
	 * Reads records in the tagged format, where untagged lines are appended to the current field
	 * after a '\n'. Example: lines "<__id__>1", "<__t__>a", "<__id__>2" yield {id=1, t=a} and then
	 * {id=2}.
	 */
	class ReprocessingIterator {
		private BufferedReader reader = null;

		private String field = null;
		private String separator = null;
		private StringBuffer buffer = null;

		private boolean done = false;

		public ReprocessingIterator(BufferedReader reader) {
			this.reader = reader;
		}

		public boolean hasNext() throws IOException {
			if (separator == null) { // first scan
				String line = null;
				if ((line = reader.readLine()) != null) {
					field = stripTag(line);
					if (field != null) {
						separator = field;
						// The offset of 6 skips the three characters of "<__" and the three of
						// "__>", so "<__id__>42" leaves "42".
						buffer = new StringBuffer(line.substring(field.length() + 6));
						return true;
					}
					// A file whose first line has no tag cannot be split into records; process
					// logs this exception and skips the file.
					throw new IOException("Separator not exist!");
				} else {
					return false;
				}
			}
			// After the first scan, there is another record until next reaches end of input.
			return !done;
		}

		public Map<Object, Object> next() throws IOException {

			Map<Object, Object> map = new HashMap<Object, Object>();

			String line = null;
			while ((line = reader.readLine()) != null) {
				String tag = stripTag(line);

				if (tag == null) { // forward
					buffer.append('\n').append(line);
					continue;
				}

				// A new tag closes the buffered field, and a tag repeated within one record
				// overwrites its earlier value.
				map.put(field, buffer.toString());
				buffer.setLength(0);

				field = tag;
				buffer.append(line.substring(tag.length() + 6));

				// Reaching the separator tag again ends the record; its line is already buffered
				// as the first field of the next record.
				if (tag.equals(separator)) {
					return map;
				}
			}

			// At end of input the last field is stored and done is set, so the final record is
			// returned even if it lacks some tags.
			map.put(field, buffer.toString());
			done = true;

			return map;
		}
	}

	private static String stripTag(String line) {
		if (line != null && line.startsWith("<__")) {
			// For a tag to count, "__>" must follow "<__"; "<____>" gives an empty name and is
			// treated as untagged.
			int i = line.indexOf("__>", 3);
			if (i > 0) {
				String value = line.substring(3, i).toLowerCase();
				if (value.length() > 0) {
					return value;
				}
			}
		}
		return null;
	}
}
