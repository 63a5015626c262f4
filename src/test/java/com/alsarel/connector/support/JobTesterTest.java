package com.alsarel.connector.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.command.TestCommand;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobTesterTest {

	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		TestHome.write("src/a.txt", "a");
		// Every job type gets one config whose source exists (src) and one whose source does not
		// (missing).
		for (String source : new String[] { "src", "missing" }) {
			String rc = "source_dir = " + home.resolve(source) + "\ntarget_dir = " + home.resolve("out") + "\n";
			TestHome.write("conf/fs-" + source + ".rc", rc);
			TestHome.write("conf/rfs-" + source + ".rc", rc + "rtm_url = rtm://localhost:7001\n");
			TestHome.write("conf/rep-" + source + ".rc", rc + "field_mapping = {\n\tA = a\n}\n");
			TestHome.write("conf/xml-" + source + ".rc", rc + "field_mapping = {\n\tA = /a\n}\n");
		}
	}

	@Test
	void goodJobsPassAndMissingSourcesFailWithTheReason() throws Exception {
		String[][] jobs = { { "fsg", "fs" }, { "rfsg", "rfs" }, { "reproc", "rep" }, { "xml", "xml" } };
		for (String[] job : jobs) {
			assertEquals("OK\n", TestHome.execute(new TestCommand(), job[0], job[1] + "-src"));

			String failed = TestHome.execute(new TestCommand(), job[0], job[1] + "-missing");
			// rfsg lists its source through the remote task manager, so a missing folder fails
			// there with a RuntimeException. The other jobs fail on the local directory check.
			String reason = "rfsg".equals(job[0])
					? "java.lang.RuntimeException: Unable to access source '" + home.resolve("missing") + "'\n"
					: "java.lang.IllegalArgumentException: Source '" + home.resolve("missing") + "' does not exist or is not a directory\n";
			assertEquals("Failed\n" + reason, failed);
		}

		// Without rtm_url, rfsg is rejected before the source is looked at.
		TestHome.write("conf/rfs-nourl.rc", "source_dir = " + home.resolve("src") + "\ntarget_dir = " + home.resolve("out") + "\n");
		assertEquals("Failed\njava.lang.IllegalArgumentException: Missing or invalid option 'rtm_url', expected rtm://host:port\n",
				TestHome.execute(new TestCommand(), "rfsg", "rfs-nourl"));
	}
}
