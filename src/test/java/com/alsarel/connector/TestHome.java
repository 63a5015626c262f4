package com.alsarel.connector;

import com.alsarel.connector.command.Command;
import com.alsarel.connector.command.StartCommand;
import com.alsarel.connector.dbg.JdbcUtils;
import com.alsarel.connector.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A temporary app home for one test JVM: Config is fixed at first use, so init() runs before
 * anything touches it.
 */
public class TestHome {

	private static Path home;

	public static synchronized Path init() throws IOException {
		if (home == null) {
			home = Files.createTempDirectory("home");
			Files.createDirectories(home.resolve("conf"));
			Files.createDirectories(home.resolve("script"));
			Files.createDirectories(home.resolve("bin"));
			System.setProperty("app.home", home.toString());
			Config.instantiate();
		}
		return home;
	}

	public static Path write(String path, String text) throws IOException {
		Path file = home.resolve(path);
		FileUtils.writeStringToFile(file.toFile(), text, StandardCharsets.UTF_8);
		return file;
	}

	/** Runs a job as Main does for a first token that is not a command. */
	public static void run(String... args) throws Exception {
		execute(new StartCommand(), args);
	}

	/** Runs a command on fresh options and variables, as a new process would, and returns what it printed. */
	public static String execute(Command command, String... args) throws Exception {
		Config.getOptions().clear();
		Config.getVariables().clear();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			command.execute(new ArrayList<String>(Arrays.asList(args)));
		} finally {
			System.setOut(out);
			JdbcUtils.closeDataSources();
		}
		return buffer.toString("UTF-8");
	}

	/** The text of every file in a folder, in name order. */
	public static String read(Path dir) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] files = dir.toFile().listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				text.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}

	/** The records of an FGF folder, one text each, split at the given first field. */
	public static List<String> records(Path dir, String firstField) throws IOException {
		List<String> records = new ArrayList<String>();
		for (String record : StringUtils.splitByWholeSeparator(read(dir), "<__" + firstField + "__>")) {
			records.add("<__" + firstField + "__>" + record);
		}
		return records;
	}

	/** The values of each record's first field, sorted. */
	public static List<String> ids(Path dir, String firstField) throws IOException {
		List<String> ids = new ArrayList<String>();
		for (String record : records(dir, firstField)) {
			ids.add(record.substring(firstField.length() + 6, record.indexOf('\n')));
		}
		Collections.sort(ids);
		return ids;
	}

	/** The job's data/<job>.status file. */
	public static String status(String job) throws IOException {
		return FileUtils.readFileToString(home.resolve("data/" + job + ".status").toFile(), StandardCharsets.ISO_8859_1);
	}
}
