/*
 * Consumer task that takes records from the shared queue until an empty map arrives, runs the
 * mapping scripts through the Normalizer and writes each record with the formatter. Bulk jobs
 * write to one B file; incremental jobs route each record to the I, U or D writer by its operation
 * code, writing deletes with only the primary mappings.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.util.ConnectorUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingPublisher extends AbstractPublisher {

	private static Logger log = LoggerFactory.getLogger(MappingPublisher.class);
	private static Logger err = LoggerFactory.getLogger("error");
	private static Logger skip = LoggerFactory.getLogger("skip");

	protected Job job;
	protected BlockingQueue<Map<Object, Object>> queue = null;
	protected Normalizer normalizer;

	/**
	 * Leaves normalizer null, so a subclass using this constructor must set it before run.
	 */
	protected MappingPublisher(Job job, BlockingQueue<Map<Object, Object>> queue) {
		this(job, queue, null);
	}

	public MappingPublisher(Job job, BlockingQueue<Map<Object, Object>> queue, Normalizer normalizer) {
		this.job = job;
		this.queue = queue;
		this.normalizer = normalizer;
	}

	public void run() {
		if (job.isBulk()) runBulk();
		else runIncremental();
	}

	protected void runBulk() {

		List<DataMapping> mappings = job.getDataMappingInfo().getMappings();

		try {

			writer = createWriter(job, Constant.IUD_BULK);

			Map<Object, Object> values = queue.take();

			while (values.size() > 0) {
				publish(mappings, values);
				// Counted even when publish reports an error or a skip, so completed includes
				// those records.
				++completedCount;
				values = queue.take();
			}

		} catch (Exception e) {
			log.error("", e);
			ConnectorUtils.exit(MappingPublisher.class, e);
		} finally {
			safeClose(writer);
		}

	}

	protected void runIncremental() {

		List<DataMapping> mappings = job.getDataMappingInfo().getMappings();
		List<DataMapping> pmaps = job.getDataMappingInfo().getPrimaryMappings();

		try {

			iWriter = createWriter(job, Constant.IUD_INSERT);
			uWriter = createWriter(job, Constant.IUD_UPDATE);
			dWriter = createWriter(job, Constant.IUD_DELETE);

			Map<Object, Object> values = queue.take();
			String iud = null;

			while (values.size() > 0) {
				iud = getIUD(values);
				// The shared writer field is repointed per record, so publish writes to the file
				// for this record's operation.
				writer = getWriter(iud);
				publish(Constant.IUD_DELETE.equals(iud) ? pmaps : mappings, values);
				incrementIUD(iud);
				++completedCount;
				values = queue.take();
			}

		} catch (Exception e) {
			log.error("", e);
			ConnectorUtils.exit(MappingPublisher.class, e);
		} finally {

			safeClose(dWriter);
			safeClose(uWriter);
			safeClose(iWriter);

		}

	}

	protected boolean publish(List<DataMapping> mappings, Map<Object, Object> values) {
		try {

			// A failed evaluation is logged and counted as an error, but the record is still
			// written with whatever values are present.
			boolean status = normalizer.evaluate(mappings, values);
			if (!status) {
				log(err, job.getDataMappingInfo().getPrimaryFields(), values, normalizer.getLastError());
				++errorCount;
			}

			formatter.writeStartRecord(writer);
			for (DataMapping mapping : mappings) {
				formatter.writeField(writer, mapping.getFieldName(), normalizer.normalize(mapping, values));
			}
			formatter.writeEndRecord(writer);

			return status;

		} catch (SkipRecordException e) {
			log(skip, job.getDataMappingInfo().getPrimaryFields(), values, e.getMessage());
			++skipCount;
			return false;
		}
	}

	protected String getIUD(Map<Object,Object> values){
		return (String)values.get(Constant.IUD);
	}

	/**
	 * Writes the primary field values tab-separated, then the message: fields ID, SEQ with values
	 * 7 and 2 and message "bad date" give "7<tab>2<tab>bad date". Names are lowercased for lookup
	 * when the job ignores case.
	 */
	protected void log(Logger logger, String[] fields, Map<Object,Object> values, String message) {
		StringBuilder buffer = new StringBuilder();
		if(ArrayUtils.isNotEmpty(fields)){
			for(int i=0;i<fields.length;++i){
				if(i>0) buffer.append("\t");
				buffer.append(values.get(job.isIgnoreCase() ? fields[i].toLowerCase() : fields[i]));
			}
			buffer.append("\t");
		}
		buffer.append(message);
		logger.error(buffer.toString());
	}

}
