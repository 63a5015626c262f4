/*
 * Decrypts the single argument with CipherUtils and prints the text. A null or empty result is
 * reported as an error message rather than thrown. A wrong argument count or a help flag prints
 * help.
 */
package com.alsarel.connector.command;

import com.alsarel.connector.util.CipherUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DecryptCommand implements Command {

	@Override
	public void execute(List<String> args) throws Exception {
		if(args.size() != 1 || CommandHelp.isPrintHelp(args.get(0)))
			printHelp();
		else {
			String text = CipherUtils.decrypt(args.get(0));
			if(StringUtils.isNotEmpty(text))
				System.out.println("Decrypted text: " +  text);
			else
				System.out.println("ERROR: Text cannot be decrypted, check your input and try again!");
		}
		
	}

	private static void printHelp() throws IOException {
		CommandHelp.printHelp(DecryptCommand.class, "decrypt.help.txt");
	}

}
