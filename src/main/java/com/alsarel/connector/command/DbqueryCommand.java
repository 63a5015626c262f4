/*
 * Runs database queries from the command line through two subcommands. "connect" saves connection
 * settings as a JSON file in app.home/temp and prints the data source name. "-ds name query"
 * reloads those settings, opens a JDBC connection, runs one query and closes it. Both print their
 * result to stdout as JSON through Jackson. Any other subcommand is logged and thrown as
 * UnsupportedOperationException, and an empty argument list does nothing.
 */
package com.alsarel.connector.command;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsarel.connector.command.dbqry.DatabaseQuery;
import com.alsarel.connector.command.dbqry.DatabaseQueryFactory;
import com.alsarel.connector.command.dbqry.PlatformUtils;
import com.alsarel.connector.dbg.JdbcUtils;
import com.alsarel.connector.util.Config;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbqueryCommand implements Command{
	
	private static Logger log = LoggerFactory.getLogger(DbqueryCommand.class);

	@Override
	public void execute(List<String> args) throws Exception{
		if(args.size() > 0) {
			
			String argument = args.remove(0);
			Object ret = null;
			
			if("connect".equals(argument)) {
				ret = createDataSource(args);
			}else if("-ds".equals(argument)) {
				ret = getQueryResult(args);
			}
			
			// ret is null for an unknown subcommand or for "-ds" with no query text.
			if(ret == null) {
				log.error("Error : Invalid argument");
				throw new UnsupportedOperationException("Error : Invalid argument");
			}
			new ObjectMapper().writeValue(System.out, ret);
			
		}
		
	}
	

	
	/**
	 * The first token is the data source name and the rest are joined with single spaces into the
	 * query. For example, "-ds mydb select * from t" gives dsName mydb and query "select * from
	 * t".
	 */
	private Object getQueryResult(List<String> args) throws Exception {
		String dsName = args.remove(0);
		String query = StringUtils.join(args, " ");
		
		if(query.length() == 0) return null;
		
		// The name must match a file written earlier by "connect", since the settings are read
		// from this file.
		File file = new File(Config.getAppHome() + "/temp"
				  , dsName + ".tmp");
		
		Map<String, String> dataSource = getDataSource(file);
		DatabaseQuery dbq = DatabaseQueryFactory.getDatabaseQuery(dataSource.get("url"));
		Connection con = getConnection(dataSource);
		
		Object ret = null;
		try {
			// The match ignores case but needs exactly one space, so "show  tables" with two
			// spaces is rejected.
			if("SHOW TABLES".equals(query.toUpperCase())) {
				ret = dbq.getTableList(con);
			}else if(query.toUpperCase().startsWith("EXPLAIN TABLE")) {
				// The split is on single spaces, so "EXPLAIN TABLE orders" gives tokens[2] =
				// "orders". With no table name, the index throws ArrayIndexOutOfBoundsException.
				String[] tokens = query.split(" ");
				String tableName = tokens[2];
				ret = dbq.getTableSchema(con, tableName);
			}else if(query.toUpperCase().startsWith("SELECT")) {
				ret = dbq.executeQuery(con, query);
			}else {
				throw new UnsupportedOperationException("Invalid Query : " + query);
			}
		} finally {
			// The connection is closed even when the query throws.
			JdbcUtils.closeQuietly(con);
		}
		
		return ret;
	}

	private Connection getConnection(Map<String, String> dataSource) throws Exception {

		// Loads a named driver class before DriverManager looks it up; without a name,
		// DriverManager finds the drivers in home/lib itself.
		if (dataSource.get("driver") != null)
			Class.forName(dataSource.get("driver"));
		return DriverManager.getConnection(dataSource.get("url")
									    , dataSource.get("user")
									    , dataSource.get("password"));
	}
	
	private Map<String, Object> createDataSource(List<String> args) throws Exception {
		// All five keys are seeded in a LinkedHashMap, so the saved JSON always has them in a
		// fixed order, with null for any not given.
		Map<String, String> map = new LinkedHashMap<String, String>();
		Map<String, Object> result = new HashMap<String, Object>();
		map.put("user", null);
		map.put("password", null);
		map.put("ds", null);
		map.put("driver", null);
		map.put("url", null);
		
		String key = null;
		String value = null;
		
		// A dash token sets the pending key with the dash removed, and the next plain token
		// becomes its value. Here -u maps to user and -p to password, and other keys such as -url
		// or -ds are kept as written. A value with no pending key is ignored. The do-while removes
		// before checking, so "connect" alone throws IndexOutOfBoundsException.
		do {
			value = args.remove(0);
			if(value.startsWith("-")) {
				key = value.substring(1);
			}else if(key != null) {
				if("u".equals(key)) key = "user";
				else if("p".equals(key)) key = "password";
				
				map.put(key, value);
				key = null;
			}
		}while(!args.isEmpty());
		
		// driver 가 비었을 경우 구해서 넣는다.
		if(StringUtils.isEmpty(map.get("driver")))
			map.put("driver", PlatformUtils.getDriver(map.get("url")));
		
		// ds is taken out of the map, so the file holds only connection settings and ds names the
		// file.
		File file = createFile(map, map.remove("ds"));
		
		// The base name is what "-ds" later expects. For example, a generated dbqry_123.tmp is
		// reported as dbqry_123.
		result.put("datasource", FilenameUtils.getBaseName(file.getName()));
		log.debug("CREATE DataSource : {}", result);
		return result;
	}
	
	private File createFile(Map<String, String> map, String dataSourceName) throws IOException {
		// appHome 에 temp folder가 있는지 확인후 없을 경우만 생성
		String dir = Config.getAppHome() + "/temp";
		FileUtils.forceMkdir(new File(dir));
		File file = null;
		
		if(dataSourceName != null) {
			file = new File(dir, dataSourceName + ".tmp");
		}else {
			// A null suffix makes createTempFile use ".tmp", the same form getQueryResult looks
			// up.
			file = File.createTempFile("dbqry_", null, new File(dir));
		}
		
		// A file that already has this name is overwritten.
		new ObjectMapper().writeValue(file, map);
		
		return file;
	}

	private Map<String, String> getDataSource(File tempFile) throws Exception {

		ObjectMapper mapper = new ObjectMapper();
				
		Map<String, String> map = mapper.readValue(tempFile
						   , new TypeReference<Map<String, String>>(){});
		
		log.debug("LOAD DataSource : {}", map);
		
		return map;
	}


}
