/*
 * Entry point for the command line: it first sets app.home and initializes Config, then sets up
 * Log4j, then hands the arguments to one command. The first argument picks the command, and the
 * command receives the tokens that follow it. A shutdown hook closes the JDBC data sources when
 * the JVM exits. The process exits with 0 when the task returns and with 1 on any Throwable.
 */
package com.alsarel.connector;

import com.alsarel.connector.command.Command;
import com.alsarel.connector.command.CommandHelp;
import com.alsarel.connector.command.ConvertCommand;
import com.alsarel.connector.command.DbqueryCommand;
import com.alsarel.connector.command.DecryptCommand;
import com.alsarel.connector.command.EncryptCommand;
import com.alsarel.connector.command.StartCommand;
import com.alsarel.connector.command.TestCommand;
import com.alsarel.connector.dbg.JdbcUtils;
import com.alsarel.connector.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class Main {

	private static final String LOG4JCONF = "log4j.configurationFile";
			
	public static void main(String[] args) {
		setAppHome();
		configureLog();

		// The list is copied into an ArrayList because commands remove tokens from it, and the
		// fixed-size list from Arrays.asList would throw UnsupportedOperationException on remove.
		List<String> tokens = new ArrayList<String>(Arrays.asList(args));
		Main app = new Main();
		try {
			// The hook is registered before the task runs, so data sources are closed on both
			// System.exit paths.
			Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
			app.runTask(tokens);
			System.exit(0);
		} catch (Throwable e) {
			System.out.println("\nFailed to execute main task. Reason: " + e);
			System.exit(1);
		}
	}

	private void runTask(List<String> tokens) throws Exception {

		if (tokens.size() > 0) {
			Command command = null;
			// The command token is removed, so each command sees only its own arguments.
			String token = tokens.remove(0);
			if (token.startsWith("-")) {
				if (CommandHelp.isPrintHelp(token))
					printHelp();
				else if ("-version".equals(token))
					printVersion();					
				else if ("-conv".equals(token))
					command = new ConvertCommand();
				else if ("-test".equals(token))
					command = new TestCommand();
				else if("-encrypt".equals(token))
					command = new EncryptCommand();
				else if("-decrypt".equals(token))
					command = new DecryptCommand();
				else if("-dbqry".equals(token))
					command = new DbqueryCommand();
				else {
					// An unknown dash token is put back for StartCommand to read as one of its
					// options. For example, "-v jdbc orders bulk" starts a job in verbose mode.
					tokens.add(0, token);
					command = new StartCommand();
				}
			}
			else {
				// A non-option first token is the job type, so "jdbc orders bulk" reaches
				// StartCommand with all three tokens.
				tokens.add(0, token);
				command = new StartCommand();
			}
			// The command stays null after help or version, which print and finish here.
			if (command != null)
				command.execute(tokens);
		}
		else
			printHelp();
	}

	public static void printHelp() throws IOException {
		CommandHelp.printHelp(Main.class, "help.txt");
	}
	
	private static void printVersion() {
		CommandHelp.printVersion(Main.class);
	}
	
	// resolves app.home from the location of the jar when it is not set
	private static void setAppHome() {
		File appHome = null;
		if (System.getProperty("app.home") == null) {
			// The URL of this class file is a jar: URL only when the class is loaded from a jar.
			// Otherwise the cast below throws, the exception is ignored, and the fallback applies.
			URL url = Main.class.getClassLoader().getResource("com/alsarel/connector/Main.class");
			if (url != null) {
				try {
					JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
					url = jarConnection.getJarFileURL();
					// Resolving ".." against the jar file gives the parent of the jar's directory.
					// For example, file:/opt/app/lib/c.jar resolves to file:/opt/app/.
					URI baseURI = new URI(url.toString()).resolve("..");
					appHome = new File(baseURI).getCanonicalFile();
					System.setProperty("app.home", appHome.getAbsolutePath());
				} catch (Exception ignore) {
				}
			}
			if (appHome == null) {
				// The fallback is the parent of the working directory, taken as an absolute path.
				appHome = new File("../.");
				System.setProperty("app.home", appHome.getAbsolutePath());
			}
		}
		// This runs even when app.home was already given, so Config is set up on every start.
		Config.instantiate();
	}

	/**
	 * A file named by the log4j.configurationFile property is loaded when present. If the file
	 * cannot be opened or read, the stack trace is printed and startup goes on.
	 */
	private static void configureLog() {
		if (System.getProperty(LOG4JCONF) != null) {
			try {
				ConfigurationSource source = new ConfigurationSource(new FileInputStream(System.getProperty(LOG4JCONF)));
				Configurator.initialize(null, source);		
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			new DefaultConfiguration().initialize();
		}
	}

	/**
	 * Closes the pooled data sources at JVM exit, then waits 100 ms before returning.
	 */
	static class ShutdownHookThread extends Thread {

		@Override
		public void run() {
			try {
				JdbcUtils.closeDataSources();
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
	}
}
