/*
 * Builds a NotesJob from the file conf/<jobId>.rc. The file is parsed into a DST, general settings
 * go to the job, and then separator, Notes connection, filter, query and paging keys are copied
 * into the job's NotesConfig. Field names and the primary column come from the job's data mapping
 * info, which is read after parseGeneral has run.
 */
package com.alsarel.connector.notes.job.parser;

import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.parser.AbstractJobParser;
import com.alsarel.connector.job.parser.DST;
import com.alsarel.connector.job.parser.DSTParser;
import com.alsarel.connector.notes.job.NotesJob;
import com.alsarel.connector.notes.util.NotesConfig;
import com.alsarel.connector.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.text.WordUtils;

public class NotesJobParser extends AbstractJobParser {

	public NotesJobParser() {
		ignoreCase = false;
	}

	public Job parse(String jobId, String mode) throws IOException {

		File file = Config.getFile("conf/" + jobId + ".rc");
		// A missing path or a directory gives null instead of a job.
		if (!file.isFile())
			return null;

		// RC파일 파싱.
		DSTParser parser = new DSTParser();
		DST doc = parser.parse(file);

		NotesJob job = new NotesJob(jobId, mode);
		parseGeneral(job, doc);

		NotesConfig config = job.getConfig();

		parseSeparators(config, doc);
		parseNotesSource(config, doc);

		config.setIncludes(doc.getString("include"));
		config.setExcludes(doc.getString("exclude"));

		config.setFormula(doc.getString("formula"));
		config.setViewName(doc.getString("view"));
		config.setDatePattern(doc.getString("datetime_pattern"));
		config.setFetchSize(doc.getInt("fetch_size"));
		config.setLimitCount(doc.getInt("limit_count"));
		// When the key is absent, skip defaults to true, but the conjunction forces it to false
		// for any job that is not incremental.
		config.setSkip(MapUtils.getBooleanValue(doc.definitions(), "skip", true) && job.isIncremental());	//"skip" only applies to incremental jobs.
		job.setTempDir(doc.getString("temp_dir"));

		// This is read from the same job that parseGeneral has just filled. If it is null, the
		// field names and the primary column stay unset.
		DataMappingInfo dmi = job.getDataMappingInfo();
		if (dmi != null) {
			config.setFieldNames(dmi.findColumnNames());
			parsePrimaryColumn(config, dmi);
		}

		return job;

	}	//parse()


	private void parseSeparators(NotesConfig config, DST doc) {

		Properties props = doc.getProperties("separator");
		if (props != null) {
			// Each key becomes a JVM-wide system property. For example, a key of "string" or
			// "STRING" becomes separatorString, because capitalizeFully lowercases every letter
			// but the first.
			for (Object key : props.keySet())
				System.setProperty("separator" + WordUtils.capitalizeFully((String)key), props.getProperty((String)key));
			String separator = props.getProperty("string");
			// Without a "string" entry, the config keeps its default "|".
			if (separator != null)
				config.setSeparator(separator);
		}
	}

	private void parseNotesSource(NotesConfig config, DST doc) {

		Properties props = doc.getProperties("notes_source");
		if (props != null) {
			config.setUsername(props.getProperty("username"));
			config.setPassword(props.getProperty("password"));
			config.setServer(props.getProperty("server"));
			// Only a case-insensitive "true" turns IIOP on, so a missing key leaves it off.
			config.setIiop(props.getProperty("iiop"));
		}
	}

	private void parsePrimaryColumn(NotesConfig config, DataMappingInfo dmi) {

		// A primary column is set only when there is exactly one primary mapping. Composite or
		// absent keys leave it null.
		if (dmi == null || ArrayUtils.isEmpty(dmi.getPrimaryFields()) || dmi.getPrimaryMappings().size() != 1)
			return;
		DataMapping mapping = dmi.getPrimaryMappings().get(0);
		config.setPrimaryColumn(mapping.getColumnName());
	}

}
