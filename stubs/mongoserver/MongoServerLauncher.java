/*
 * Stand-in for a MongoDB server, which can't be had here: it starts the served mongo-java-server
 * with its memory backend on loopback, and loads JSON files (a document, or an array of them) into
 * collections so that a mongo job has data. The data is gone when the process ends.
 *
 * Usage: java -cp "home/lib/*" mongoserver.MongoServerLauncher <port> [database.collection=file.json ...]
 */
package mongoserver;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class MongoServerLauncher {

	public static void main(String[] args) throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", Integer.parseInt(args[0]));

		MongoClient client = new MongoClient("127.0.0.1", Integer.parseInt(args[0]));
		try {
			for (int i = 1; i < args.length; i++) {
				String[] target = args[i].split("=", 2);
				String[] name = target[0].split("\\.", 2);
				String json = FileUtils.readFileToString(new File(target[1]), StandardCharsets.UTF_8);
				List<Document> documents = json.trim().startsWith("[")
						? Document.parse("{\"documents\": " + json + "}").getList("documents", Document.class)
						: List.of(Document.parse(json));
				client.getDatabase(name[0]).getCollection(name[1]).insertMany(documents);
				System.out.println(documents.size() + " documents loaded into " + target[0]);
			}
		} finally {
			client.close();
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
	}
}
