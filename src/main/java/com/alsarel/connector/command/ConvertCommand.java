/*
 * Converts one directory given as the single argument. DataSourceConverter first turns the
 * directory into a DST document. KaegisConverter is then built from that document, initialized
 * with the same directory, and run. The elapsed milliseconds are printed, and a wrong argument
 * count or a help flag prints help instead.
 */
package com.alsarel.connector.command;

import com.alsarel.connector.job.parser.DST;
import com.alsarel.connector.support.DataSourceConverter;
import com.alsarel.connector.support.KaegisConverter;
import com.alsarel.connector.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ConvertCommand implements Command {

	@Override
	public void execute(List<String> args) throws Exception {
		if(args.size() != 1 || CommandHelp.isPrintHelp(args.get(0)))
			printHelp();
		else {
			long tstart = System.currentTimeMillis();
			File directory = new File(args.get(0));
			DST doc = DataSourceConverter.convert(directory);
			KaegisConverter converter = new KaegisConverter(doc);
			converter.init(directory);
			converter.convert();
			System.out.println("Conversion of " + directory.getAbsolutePath() + " has finished in " + Utils.formatNumber(System.currentTimeMillis() - tstart) + " ms");
		}
	}

	private static void printHelp() throws IOException {
		CommandHelp.printHelp(ConvertCommand.class, "conv.help.txt");
	}

}
