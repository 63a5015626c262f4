/*
 * Classifies a JDBC URL, or the URL behind a DataSource, as one of a fixed set of platform names,
 * and maps each platform to a driver class name. Two static tables, filled when the class loads,
 * hold the sub-protocol-to-platform and platform-to-driver mappings. determineDatabaseType matches
 * the URL prefix against the first table, and getDriver feeds that result into the second. An
 * unrecognised URL yields null at both steps rather than an exception.
 */
package com.alsarel.connector.command.dbqry;

import com.alsarel.connector.dbg.JdbcUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class PlatformUtils {

	/**
	 * These platform names are what determineDatabaseType returns, and they are the keys looked up
	 * both here and in DatabaseQueryFactory.
	 */
	public static final String ORACLE = "Oracle";
	public static final String MYSQL = "MySQL";
	public static final String MARIADB = "MariaDB";
	public static final String MICROSOFT = "Microsoft";
	public static final String JTDS = "jTDS";
	public static final String DB2 = "Db2";
	public static final String ALTIBASE = "Altibase";
	public static final String CUBRID = "CUBRID";
	public static final String TIBERO = "Tibero";
	public static final String INFOMIX = "Infomix";
	public static final String POSTGRESQL = "PostgreSQL";
	public static final String SYSBASE = "Sysbase";
	
	static String JDBC_DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver"; 
	static String JDBC_DRIVER_MYSQL = "com.mysql.jdbc.Driver"; 
	static String JDBC_DRIVER_MARIADB = "org.mariadb.jdbc.Driver"; 
	static String JDBC_DRIVER_MICROSOFT = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; 
	static String JDBC_DRIVER_JTDS = "net.sourceforge.jtds.jdbc.Driver"; 
	static String JDBC_DRIVER_DB2 = "com.ibm.db2.jcc.DB2Driver"; 
	static String JDBC_DRIVER_ALTIBASE = "Altibase.jdbc.driver.AltibaseDriver"; 
	static String JDBC_DRIVER_CUBRID = "cubrid.jdbc.driver.CUBRIDDriver"; 
	static String JDBC_DRIVER_TIBERO = "com.tmax.tibero.jdbc.TbDriver"; 
	static String JDBC_DRIVER_INFOMIX = "com.informix.jdbc.IfxDriver"; 
	static String JDBC_DRIVER_POSTGRESQL = "org.postgresql.Driver"; 
	static String JDBC_DRIVER_SYSBASE = "com.sybase.jdbc4.jdbc.SybDriver"; 
	
	/**
	 * Each key is matched as the URL prefix "jdbc:" + key + ":", case-sensitively, so "Altibase"
	 * only matches a URL starting "jdbc:Altibase:". Several keys can share a prefix, such as
	 * "microsoft" and "microsoft:sqlserver", but each such group maps to one platform, so
	 * HashMap's unspecified iteration order does not change the answer.
	 */
	static Map<String, String> jdbcSubProtocolToPlatform = new HashMap<String, String>();
	static Map<String, String> platformToJdbcDriver = new HashMap<String, String>();
    
    static {
        jdbcSubProtocolToPlatform.put("oracle:thin", ORACLE);
        jdbcSubProtocolToPlatform.put("oracle:oci8", ORACLE);
        jdbcSubProtocolToPlatform.put("oracle:dnldthin", ORACLE);
        jdbcSubProtocolToPlatform.put("mysql", MYSQL);
        jdbcSubProtocolToPlatform.put("mariadb",MARIADB);
        jdbcSubProtocolToPlatform.put("microsoft",MICROSOFT);
        jdbcSubProtocolToPlatform.put("microsoft:sqlserver",MICROSOFT);
        jdbcSubProtocolToPlatform.put("sqlserver",MICROSOFT);
        jdbcSubProtocolToPlatform.put("jtds", JTDS);
        jdbcSubProtocolToPlatform.put("jtds:sqlserver",JTDS);
        jdbcSubProtocolToPlatform.put("jtds:sysbase",JTDS);
        jdbcSubProtocolToPlatform.put("db2",DB2);
        jdbcSubProtocolToPlatform.put("Altibase",ALTIBASE);
        jdbcSubProtocolToPlatform.put("cubrid",CUBRID);
        jdbcSubProtocolToPlatform.put("tibero",TIBERO);
        jdbcSubProtocolToPlatform.put("infomix-sqli", INFOMIX);
        jdbcSubProtocolToPlatform.put("postgresql",POSTGRESQL);
        jdbcSubProtocolToPlatform.put("sysbase",SYSBASE);
        
        platformToJdbcDriver.put(ORACLE, JDBC_DRIVER_ORACLE);
        platformToJdbcDriver.put(MYSQL, JDBC_DRIVER_MYSQL);
        platformToJdbcDriver.put(MARIADB,JDBC_DRIVER_MARIADB);
        platformToJdbcDriver.put(MICROSOFT,JDBC_DRIVER_MICROSOFT);
        platformToJdbcDriver.put(JTDS, JDBC_DRIVER_JTDS);
        platformToJdbcDriver.put(DB2,JDBC_DRIVER_DB2);
        platformToJdbcDriver.put(ALTIBASE,JDBC_DRIVER_ALTIBASE);
        platformToJdbcDriver.put(CUBRID,JDBC_DRIVER_CUBRID);
        platformToJdbcDriver.put(TIBERO,JDBC_DRIVER_TIBERO);
        platformToJdbcDriver.put(INFOMIX, JDBC_DRIVER_INFOMIX);
        platformToJdbcDriver.put(POSTGRESQL,JDBC_DRIVER_POSTGRESQL);
        platformToJdbcDriver.put(SYSBASE,JDBC_DRIVER_SYSBASE);
    }

    public static String determineDatabaseType(final String jdbcConnectionUrl) {
        for (Map.Entry<String, String> entry : jdbcSubProtocolToPlatform.entrySet()) {
            String subProtocol = new StringBuilder()
                .append("jdbc")
                .append(":")
                .append(entry.getKey())
                .append(":").toString();
            if (jdbcConnectionUrl.startsWith(subProtocol)) {
                return entry.getValue();
            }
        }
        return null;
    }
    
	public static String getDriver(final String url) {
		
        String type = PlatformUtils.determineDatabaseType(url);

        // A null type from an unknown URL is passed to HashMap.get, which returns null because no
        // null key is stored.
        return platformToJdbcDriver.get(type);
	}
	
    public static String determineDatabaseType(final DataSource dataSource) {
        String jdbcConnectionUrl = getURL(dataSource);
        
        // Guards the loop below, which would otherwise call startsWith on null when the
        // DataSource's URL cannot be found.
        if (jdbcConnectionUrl == null) {
            return null;
        }
        
        for (Map.Entry<String, String> entry : jdbcSubProtocolToPlatform.entrySet()) {
            String subProtocol = new StringBuilder()
                .append("jdbc")
                .append(":")
                .append(entry.getKey())
                .append(":").toString();
            if (jdbcConnectionUrl.startsWith(subProtocol)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static String getURL(final DataSource dataSource) {
    	try {
			// Looks up a public getUrl() on the DataSource's runtime class by reflection. Whatever
			// it returns, including null, is returned as it is, without the fallback.
			Method m = dataSource.getClass().getMethod("getUrl");
		
			return (String)m.invoke(dataSource);
    	}catch(Exception e) {
    		// no getUrl() accessor: read the URL from the connection metadata
    		Connection connection = null;
    		try {
    			// Any reflection failure, including a missing method or a non-String result, leads
    			// here. This opens a real connection just to read its metadata URL and closes it
    			// in finally, and a SQLException gives null.
    			connection = dataSource.getConnection();
    			DatabaseMetaData metaData = connection.getMetaData();
    			return metaData.getURL();
    		} catch (SQLException se) {
    			return null;
    		} finally {
    			if (connection != null) {
    				JdbcUtils.closeQuietly(connection);
    			}
    		}
    	}
    }
}
