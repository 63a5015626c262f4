/*
 * Picks a DatabaseQuery implementation for a JDBC URL. PlatformUtils classifies the URL, the
 * platform name is looked up in a static table of class names, and the class is loaded and
 * instantiated reflectively, so each call returns a new instance.
 */
package com.alsarel.connector.command.dbqry;

import java.util.HashMap;
import java.util.Map;

public class DatabaseQueryFactory {	
	public static DatabaseQuery getDatabaseQuery(String url) throws Exception {

        String database = PlatformUtils.determineDatabaseType(url);
        String className = queryClasses.get(database);

        // An unrecognised URL gives a null platform, and HashMap.get(null) then returns null
        // because no null key is stored, so such URLs also get the default implementation.
        if(null == className)
        	return new DefaultDatabaseQuery();
        
		// The named class must be on the classpath and have a public no-argument constructor,
		// otherwise these reflective calls throw.
		Class<?> clazz = Class.forName(className);
		return (DatabaseQuery) clazz.newInstance();
	}
	
	private static Map<String, String> queryClasses = new HashMap<String, String>();

	static {
		queryClasses.put(PlatformUtils.ORACLE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.MYSQL, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.MARIADB, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.MICROSOFT, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.JTDS, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.DB2, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.ALTIBASE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.CUBRID, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.TIBERO, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.INFOMIX, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.POSTGRESQL, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
		queryClasses.put(PlatformUtils.SYSBASE, "com.alsarel.connector.command.dbqry.DefaultDatabaseQuery");
	}
}
