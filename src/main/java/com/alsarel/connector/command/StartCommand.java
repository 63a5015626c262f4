/*
 * Starts one connector job. Leading dash options set fields or Config options. Then come type, job
 * name and mode (bulk or inc), and after them optional variables. The variables are stored in
 * Config and appended to the name to form the job id. A lock file bin/<id>.lck stops a second run
 * of the same id. A ConnectorManager created from the type runs the job, in a separate thread
 * bounded by the -ti= minutes when that is set.
 */
package com.alsarel.connector.command;

import com.alsarel.connector.core.ConnectorManager;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartCommand implements Command {

	private static Logger log = LoggerFactory.getLogger(StartCommand.class);

	/**
	 * These fields are filled by parseOptions during execute and apply to that one run.
	 */
	private boolean isPrintHelp = false;
	private boolean verbose = false;
	private int interval = 0;
	/**
	 * The timeout is in minutes, and 0 means the job runs on the calling thread with no limit.
	 */
	private int timeout = 0;
	
	@Override
	public void execute(List<String> args) throws Exception {

		parseOptions(args);
		if(isPrintHelp)
			printHelp();
		else {
			// When help is not requested, parseOptions has made sure these three tokens exist.
			String type = args.remove(0);
			final String name = args.remove(0);
			String mode = args.remove(0);
			// The lock id starts as the job name, and parseVariables appends each variable to it.
			StringBuffer lock = new StringBuffer(name);
			parseVariables(args, lock);
			if(isRunning(lock.toString())) {
				String msg = "Job '" + lock + "' is already running!";
				log.error("{}\n\n\n", msg);
				throw new Exception(msg);
			}else {
				final ConnectorManager cm = getConnectorManager(type);
				cm.setVerbose(verbose);
				cm.setMonitorInterval(interval);
				if(timeout > 0) {
					executeWithTimeout(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									cm.runJob(type, name, mode);
									return null;
								}
							});
				} else {
					cm.runJob(type, name, mode);
				}
			}
		}
	}
	
	/**
	 * On a timeout or a job failure the task is cancelled with interruption and the exception is
	 * rethrown. A job failure arrives wrapped in ExecutionException. shutdownNow stops the worker
	 * thread in every case.
	 */
	private void executeWithTimeout(Callable<Void> callable)
			throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		FutureTask<Void> task = new FutureTask<Void>(callable);
		try {
			executor.execute(task);
			task.get(timeout, TimeUnit.MINUTES);
		} catch (Exception e) {
			task.cancel(true);
			throw e;
		} finally {
		  executor.shutdownNow();
		}
	}

	private ConnectorManager getConnectorManager(String type) {
		return (ConnectorManager) Utils.newInstance(type, "ConnectorManager");
	}

	private void parseOptions(List<String> tokens) {
		while(!tokens.isEmpty()) {
			String token = tokens.remove(0);
			if(token.startsWith("-")) 
				handleOption(token, tokens);
			else {
				tokens.add(0, token);
				// && binds tighter than ||, so "bulk" is inserted at index 2 when the type is
				// reproc and either the third token is not a mode or only two tokens remain. For
				// example, "reproc orders x=1" becomes "reproc orders bulk x=1".
				if("reproc".equals(token) && 
					(tokens.size() >= 3 && 
					!isValidMode(tokens.get(2)) || tokens.size() == 2)) { // for reproc command, if mode is missing default is 'bulk'
					tokens.add(2, "bulk"); 
				}
				// For any other type the mode is required, so "jdbc orders" leads to help.
				if(tokens.size() < 3 || 
					!isValidMode(tokens.get(2))) { // otherwise mode is mandatory
					isPrintHelp = true;
				}
				return; 
			}
		}
		// Only options were given, so there is no job to start.
		isPrintHelp = true;
	}
	
	/**
	 * A help flag or an unknown option clears the remaining tokens, which ends the parseOptions
	 * loop with help requested. "-start" is accepted and does nothing. -mi= and -ti= throw
	 * NumberFormatException on text that is not a number.
	 */
	private void handleOption(String token, List<String> tokens) {
		if(CommandHelp.isPrintHelp(token)) {
			isPrintHelp = true;
			tokens.clear(); 
		}else if("-l".equals(token))
			Config.setOption("listOnly", Boolean.TRUE);
		else if("-s".equals(token))
			Config.setOption("scanOnly", Boolean.TRUE);
		else if("-d".equals(token) || "-dL".equals(token))
			Config.setOption("dumpOnly", Boolean.TRUE);
		else if("-cL".equals(token))			
			Config.setOption("commit", Boolean.TRUE);
		else if("-v".equals(token))
			verbose = true;
		else if(token.startsWith("-mi="))
			interval = Integer.parseInt(token.substring(4));
		else if(token.startsWith("-ti="))
			timeout = Integer.parseInt(token.substring(4));
		else if("-start".equals(token))
			;
		else {
			System.out.print("\nUnrecognized option: " + token);
			isPrintHelp = true;
			tokens.clear();
		}
	}

	/**
	 * Each token becomes a Config variable: name=value is split at the first '=', and a bare name
	 * gets "true". The token, passed through Utils.replaceEach with the characters \/:*?<>| and
	 * "_", is appended to the lock after "_". For example, name orders with "region=eu full" sets
	 * job to "orders_region=eu_full".
	 */
	private void parseVariables(List<String> tokens, StringBuffer lock) {
		if(!tokens.isEmpty()) {
			do {
				String token = tokens.remove(0);
				int pos = token.indexOf('=');
				if(pos != -1)
					Config.setVariable(token.substring(0, pos), token.substring(pos+1));
				else
					Config.setVariable(token, Boolean.TRUE.toString());
				lock.append("_").append(Utils.replaceEach(token, "\\/:*?<>|" , "_"));
			} while(!tokens.isEmpty());			
		}
		// job is set even with no variables, to the bare name.
		Config.setVariable("job", lock.toString());
	}
	
	/**
	 * A lock file that exists but cannot be deleted counts as a running job. A deletable one is
	 * treated as stale, and the new run takes it over.
	 */
	private static boolean isRunning(String jobId) throws FileNotFoundException {
	    File lock = Config.getFile("bin/" + jobId + ".lck");
	    if(lock.exists() && !lock.delete()) 
	    	return true;
	    // The FileOutputStream creates the lock and stays open until shutdown. Where the file
	    // system refuses to delete an open file, this keeps a second start from removing the lock.
	    deleteOnExit(lock, new FileOutputStream(lock));
	    return false;
	}

	private static boolean isValidMode(String mode) {
		return "bulk".equals(mode) || "inc".equals(mode);
	}
	    
	/**
	 * The stream is closed before the delete, so the delete is not blocked by this process's own
	 * open handle.
	 */
	private static void deleteOnExit(final File file, final Closeable stream) {
	    Runtime.getRuntime().addShutdownHook(new Thread() {
	        @Override
	        public void run() {
	            try { 
	       	        stream.close(); 
	            } catch (IOException ex) { 	
	            } finally { 
	            	file.delete(); 
	            }
	        }
	    });
	}
	
	private static void printHelp() throws IOException {
		CommandHelp.printHelp(StartCommand.class, "start.help.txt");
	}
}
