/*
 * Contract for one command-line subcommand, which may consume the argument list it receives.
 */
package com.alsarel.connector.command;

import java.util.List;

public interface Command {
	
	void execute(List<String> args) throws Exception;
	
}
