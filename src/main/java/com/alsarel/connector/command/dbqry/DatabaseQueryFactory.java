package com.alsarel.connector.command.dbqry;

import java.util.HashMap;
import java.util.Map;

public class DatabaseQueryFactory {	
	public static DatabaseQuery getDatabaseQuery(String url) throws Exception {

        String database = PlatformUtils.determineDatabaseType(url);
        String className = theMap.get(database);

        // URLs with no known sub-protocol fall back to the default implementation instead of
        // failing.
        if(null == className)
        	return new DefaultDatabaseQuery();
        
		// Class names are resolved by reflection, so a missing class surfaces as an exception from
		// this method, not at compile time.
		Class<?> clazz = Class.forName(className);
		return (DatabaseQuery) clazz.newInstance();
	}
	
	/**
	 * Keys are platform names from PlatformUtils; every entry currently names
	 * DefaultDatabaseQuery.
	 */
	private static Map<String, String> theMap = new HashMap<String, String>();

	static {
		theMap.put(PlatformUtils.ORACLE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.MYSQL, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.MARIADB, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.MICROSOFT, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.JTDS, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.DB2, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.ALTIBASE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.CUBRID, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.TIBERO, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.INFOMIX, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.POSTGRESQL, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		theMap.put(PlatformUtils.SYSBASE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
	}
}
