package com.alsarel.connector.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.command.TestCommand;
import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.mongo.util.MongoUtils;
import com.alsarel.connector.util.CipherUtils;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Properties;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoJobTest {

	static Path home;
	static MongoServer server;
	static MongoClient client;
	static String url;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		InetSocketAddress address = server.getLocalAddress();
		url = "mongodb://127.0.0.1:" + address.getPort();
		client = new MongoClient("127.0.0.1", address.getPort());
		client.getDatabase("shop").getCollection("orders").insertMany(java.util.Arrays.asList(
				Document.parse("{_id: 1, item: 'apple', qty: 5, status: 'A', updated: '2024-01-01T10:00:00.000Z'}"),
				Document.parse("{_id: 2, item: 'pear', qty: 10, status: 'B', updated: '2024-01-02T10:00:00.000Z'}"),
				Document.parse("{_id: 3, item: 'plum', qty: 2, status: 'A', updated: '2024-01-03T10:00:00.000Z'}"),
				Document.parse("{_id: 4, item: 'fig', qty: 7, status: 'A', updated: '1999-01-03T10:00:00.000Z'}")));
		TestHome.write("script/Shop.groovy", "class Shop {\n\tdef upper(String s) { s.toUpperCase() }\n}\n");
	}

	@AfterAll
	static void tearDown() {
		client.close();
		server.shutdownNow();
	}

	static Path job(String name, String extra) throws Exception {
		TestHome.write("conf/" + name + ".rc", "target_dir = " + home.resolve("out/" + name) + "\n"
				+ "mongo_source = {\n\turl = " + url + "\n}\n"
				+ "field_mapping = {\n\t__pk__ = ID\n\tID = _id\n\tITEM = item = Shop.upper(@item@)\n\tUPDATED = updated\n}\n" + extra);
		return home.resolve("out/" + name);
	}



	@Test
	void bulkWritesEveryMatchingDocument() throws Exception {
		Path out = job("all", "query = shop.orders{}\n");
		TestHome.run("mongo", "all", "bulk");
		assertEquals("[1, 2, 3, 4]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		assertTrue(TestHome.read(out.resolve("bulk")).contains("<__ID__>2\n<__ITEM__>PEAR\n<__UPDATED__>2024-01-02T10:00:00.000Z\n"));
		assertTrue(TestHome.status("all").contains("bulk.total=4"));

		out = job("some", "query = shop.orders{'status': 'A'}\n");
		TestHome.run("mongo", "some", "bulk");
		assertEquals("[1, 3, 4]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		assertTrue(TestHome.status("some").contains("bulk.total=3"));
	}

	@Test
	void highValueMarkTakesOnlyNewerDocuments() throws Exception {
		Path out = job("hvm", "query = shop.orders{}\ninc_strategy = HVM\nhvm_column = updated\n");
		TestHome.run("mongo", "hvm", "inc");
		assertEquals("[1, 2, 3]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertTrue(TestHome.status("hvm").contains("last_hvm=2024-01-03T10\\:00\\:00.000Z"));

		client.getDatabase("shop").getCollection("orders").insertOne(
				Document.parse("{_id: 5, item: 'kiwi', qty: 1, status: 'A', updated: '2024-02-01T08:00:00.000Z'}"));
		TestHome.run("mongo", "hvm", "inc");
		assertEquals("[5]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertTrue(TestHome.status("hvm").contains("last_hvm=2024-02-01T08\\:00\\:00.000Z"));

		out = job("added", "query = shop.orders{}\ninc_strategy = HVM\nhvm_column = updated\n"
				+ "hvm_add_condition = {'updated': {'$gt': '#last_hvm#'}, 'qty': {'$gte': 5}}\n");
		TestHome.run("mongo", "added", "inc");
		assertEquals("[1, 2]", TestHome.ids(out.resolve("insert"), "ID").toString());
		client.getDatabase("shop").getCollection("orders").deleteOne(Document.parse("{_id: 5}"));
	}

	@Test
	void testCommandPrintsCountRowsAndTheIncrementalQuery() throws Exception {
		job("t1", "query = shop.orders{'status': 'A'}\ninc_strategy = HVM\nhvm_column = updated\n");
		String printed = TestHome.execute(new TestCommand(), "-script", "mongo", "t1");
		assertTrue(printed.startsWith("Connecting to '" + url + "'....3 rows in set"));
		assertTrue(printed.contains("First 3 rows in set"));
		assertTrue(printed.contains("item   : APPLE\n"));
		assertTrue(printed.contains("{'$and':[{'status': 'A'}, {'updated':{'$gt':'2000-01-01T12:00:00.000Z'}}]}"));
		assertTrue(printed.endsWith("OK\nOK\n"));

		job("t2", "query = {}\n");
		assertEquals("Connecting to '" + url + "'....Failed\nMissing mongo schema.\n", TestHome.execute(new TestCommand(), "mongo", "t2"));
	}

	@Test
	void sourceAndQueryRules() {
		MongoJob job = new MongoJob("m", "bulk");
		job.setUrl("mongodb://127.0.0.1:1/shop");
		job.setUsername("reader");
		job.setPassword("ENC(" + CipherUtils.encrypt("p@ss:w/rd") + ")");
		assertEquals("mongodb://reader:p%40ss%3Aw%2Frd@127.0.0.1:1/shop", MongoUtils.getMongoSource(job));

		HighValueMarkStrategy strategy = new HighValueMarkStrategy();
		assertEquals("{'$and':[{}, {'at':{'$gt':'#last_hvm#'}}]}", strategy.getSql(null, "{}", "at"));
		assertEquals("{'$and':[{}, {'x': 1}]}", strategy.getSql("{'x': 1}", "{}", "at"));

		Properties props = new Properties();
		props.setProperty("last_hvm", "2024");
		assertEquals("{'at': '2024', 'n': null}", MongoUtils.replaceParams("{'at': '#last_hvm#', 'n': #none#}", props));
	}
}
