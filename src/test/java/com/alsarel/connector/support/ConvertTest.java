package com.alsarel.connector.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.command.ConvertCommand;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.job.parser.DatabaseJobParser;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConvertTest {

	static Path home;
	static String printed;

	@BeforeAll
	static void convert() throws Exception {
		home = TestHome.init();
		FileUtils.copyDirectory(new File("home/conf/templates"), home.resolve("conf/templates").toFile());
		// The bean named dataSource is left out of the output, and the EncryptDataSource password
		// is written as ENC(cipher).
		TestHome.write("old/WEB-INF/classes/spring/context-datasource.xml", """
				<beans>
					<bean id="dataSource" class="x.Pool"><property name="url" value="jdbc:h2:mem:sys"/></bean>
					<bean id="plain" class="x.Pool">
						<property name="driverClassName" value="org.h2.Driver"/>
						<property name="url" value="jdbc:h2:mem:conv"/>
						<property name="username" value="sa"/>
					</bean>
					<bean id="secret" class="com.alsarel.server.Kaegis.common.EncryptDataSource">
						<property name="password" value="cipher"/>
					</bean>
				</beans>
				""");
		// The sub-jobs are given out of order so that their order can be checked after conversion.
		// switch-size 5 becomes 5 MiB, countable becomes count sql "auto", and performance "all"
		// becomes parallel.
		TestHome.write("old/WEB-INF/config/Kaegis.xml", """
				<config>
					<data-mappings>
						<empMap pk="ID"><id target="ID"/><name target="NAME"><m mapper="groovy">M.upper(@name@)</m><m mapper="groovy">M.trim(@name@)</m></name></empMap>
					</data-mappings>
					<fsg><jobs><job id="docs"><target>%1$s/out</target><dirs><dir>%1$s/d1</dir><dir>%1$s/d2</dir></dirs>
						<access-forbidden type="suffix">bak</access-forbidden></job></jobs></fsg>
					<dbg><jobs><job id="emp"><switch-size>5</switch-size><target>out</target><datasource>plain</datasource>
						<sql countable="true">SELECT * FROM emp</sql><performance type="all"/><before>M.prepare</before>
						<sub-jobs><sub-job>WHERE d = 3</sub-job><sub-job>WHERE d = 1</sub-job><sub-job>WHERE d = 2</sub-job></sub-jobs>
						<data-mapping>empMap</data-mapping></job></jobs></dbg>
				</config>
				""".formatted(home));
		TestHome.write("d1/a.txt", "a");
		// The bak suffix rule hides x.bak and everything below it.
		TestHome.write("d2/x.bak/b.txt", "b");
		printed = TestHome.execute(new ConvertCommand(), home.resolve("old").toString());
	}

	@Test
	void conversionWritesRcFilesAndScriptsThatRun() throws Exception {
		assertTrue(printed.startsWith("Converting data sources and text filters...OK\nConverting job 'docs'...OK\nConverting job 'emp'...OK\n"));

		String common = TestHome.read(home.resolve("conf/include"));
		assertTrue(common.contains("data_source secret = {\n\tpassword = ENC(cipher)\n}\n"));
		assertFalse(common.contains("jdbc:h2:mem:sys"));
		String docs = FileUtils.readFileToString(home.resolve("conf/docs.rc").toFile(), "UTF-8");
		assertTrue(docs.startsWith("!include include/common.rc\n"));
		// docs has no switch-size, so no max_file_size is written.
		assertFalse(docs.contains("max_file_size"));
		assertTrue(FileUtils.readFileToString(home.resolve("bin/script/emp_DBG_inc.sh").toFile(), "UTF-8")
				.contains("\"" + home + "/bin/connector.sh\" dbg emp inc"));

		TestHome.run("fsg", "docs", "bulk");
		// Only d1/a.txt is read, since d2/x.bak is excluded.
		assertEquals(1, TestHome.records(home.resolve("out/bulk"), "FILEPATH").size());
	}

	@Test
	void convertedMappingMethodsAndSubJobsReadBackInOrder() throws Exception {
		DatabaseJob job = (DatabaseJob) new DatabaseJobParser().parse("emp", "bulk");

		assertEquals(Arrays.asList("WHERE d = 3", "WHERE d = 1", "WHERE d = 2"), job.getSubsqls());
		assertTrue(job.isParallel());
		assertEquals("auto", job.getCountSql());
		// 5 MiB is 5 * 1024 * 1024 = 5242880 bytes.
		assertEquals(5 * 1024 * 1024, job.getMaxFileSize());
		// Index 1 is NAME because ID is mapped first.
		DataMapping name = job.getDataMappingInfo().getMappings().get(1);
		assertEquals("NAME", name.getFieldName());
		assertEquals("name", name.getColumnName());
		// Both groovy mappers are kept, in source order.
		assertEquals("[M.upper(@name@), M.trim(@name@)]", name.getMethods().toString());
		assertEquals("[ID]", Arrays.toString(job.getDataMappingInfo().getPrimaryFields()));
		// a before point without a type is a Groovy point
		assertEquals("groovy", job.getBeforeProc().getMapper());
	}
}
