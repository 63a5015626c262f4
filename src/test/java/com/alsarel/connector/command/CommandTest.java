/*
 * Runs each command through TestHome.execute, which captures what it prints, and checks the usage
 * text each prints for help or for too few arguments, then that text encrypted by one command
 * decrypts with the other.
 */
package com.alsarel.connector.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest {

	@BeforeAll
	static void setUp() throws Exception {
		// The shared temporary home must exist before any command reads Config.
		TestHome.init();
	}

	@Test
	void everyCommandPrintsItsHelp() throws Exception {
		assertTrue(TestHome.execute(args -> com.alsarel.connector.Main.printHelp()).startsWith("Usage: connector.sh <command>"));
		// A type and job with no mode is too few arguments, so the start command prints its usage
		// instead of running.
		assertTrue(TestHome.execute(new StartCommand(), "fsg", "job").startsWith("Usage: connector.sh [options] <type> <job> <mode>"));
		assertTrue(TestHome.execute(new StartCommand(), "-v").startsWith("Usage: connector.sh [options] <type> <job> <mode>"));
		assertTrue(TestHome.execute(new TestCommand(), "-h").startsWith("Usage: connector.sh -test"));
		assertTrue(TestHome.execute(new ConvertCommand()).startsWith("Usage: connector.sh -conv"));
		assertTrue(TestHome.execute(new EncryptCommand()).startsWith("Usage: connector.sh -encrypt"));
		assertTrue(TestHome.execute(new DecryptCommand(), "-h").startsWith("Usage: connector.sh -decrypt"));
	}

	@Test
	void decryptReadsWhatEncryptWrote() throws Exception {
		String encrypted = TestHome.execute(new EncryptCommand(), "s3cret pass").trim();
		assertTrue(encrypted.startsWith("Encrypted text: "));

		String cipher = encrypted.substring("Encrypted text: ".length());
		assertEquals("Decrypted text: s3cret pass\n", TestHome.execute(new DecryptCommand(), cipher));
		// Text that is not a valid cipher prints an error line rather than throwing.
		assertEquals("ERROR: Text cannot be decrypted, check your input and try again!\n",
				TestHome.execute(new DecryptCommand(), "bm90IGEgY2lwaGVy"));
	}
}
