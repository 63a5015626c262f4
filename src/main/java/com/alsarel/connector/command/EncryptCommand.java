/*
 * Encrypts the single argument with CipherUtils and prints the result, or prints help for a wrong
 * argument count or a help flag.
 */
package com.alsarel.connector.command;

import com.alsarel.connector.util.CipherUtils;

import java.io.IOException;
import java.util.List;

public class EncryptCommand implements Command {

	@Override
	public void execute(List<String> args) throws Exception {
		if(args.size() != 1 || CommandHelp.isPrintHelp(args.get(0)))
			printHelp();
		else
			System.out.println("Encrypted text: " +  CipherUtils.encrypt(args.get(0)));
	}

	private static void printHelp() throws IOException {
		CommandHelp.printHelp(EncryptCommand.class, "encrypt.help.txt");
	}

}
