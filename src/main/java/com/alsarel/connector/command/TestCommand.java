/*
 * Tests one job configuration. Leading options are read first: help flags, or -script, which sets
 * the testScript option. After them, exactly type and name must remain. A JobTester created from
 * the type runs the test, and "OK" is printed only when it passes. Any other token count prints
 * help.
 */
package com.alsarel.connector.command;

import com.alsarel.connector.support.JobTester;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.io.IOException;
import java.util.List;

public class TestCommand implements Command {

	private boolean isPrintHelp = false;
	
	@Override
	public void execute(List<String> args) throws Exception {
		parseOptions(args);
		if(isPrintHelp || args.size() != 2)
			printHelp();
		else {
			String type = args.remove(0);
			final String name = args.remove(0);
			final JobTester tester = getJobTester(type);
			boolean passed = tester.test(type, name);
			if(passed)
				System.out.println("OK");
		}

	}

	private JobTester getJobTester(String type) {
		return (JobTester) Utils.newInstance(type, "JobTester");
	}

	private void parseOptions(List<String> tokens) {
		while(!tokens.isEmpty()) {
			String token = tokens.remove(0);
			if(!token.startsWith("-")) {
				tokens.add(0, token);
				// The token is put back so that the remaining list holds exactly the job
				// arguments.
				return; // first non-option token starts the job arguments
			}
			handleOption(token, tokens);
		}
		
	}
	
	/**
	 * A help flag or an unknown option clears the remaining tokens, so execute finds no job
	 * arguments and prints help.
	 */
	private void handleOption(String token, List<String> tokens) {
		if(CommandHelp.isPrintHelp(token)) {
			isPrintHelp = true;
			tokens.clear(); 
		}else if("-script".equals(token))
			 Config.setOption("testScript", Boolean.TRUE);
		else {
			System.out.print("\nUnrecognized option: " + token);
			isPrintHelp = true;
			tokens.clear();
		}
	}

	private static void printHelp() throws IOException {
		CommandHelp.printHelp(TestCommand.class, "test.help.txt");
	}


}
