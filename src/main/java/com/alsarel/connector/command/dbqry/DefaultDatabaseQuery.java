/*
 * Answers the three DatabaseQuery requests through standard JDBC. Table names and column
 * descriptions come from DatabaseMetaData, filtered by the connection's own catalog and schema,
 * and queries run through a plain Statement. Results are returned as maps of strings and lists.
 * Every method closes the Connection it is given in its finally block, so a caller cannot reuse a
 * connection after any call, whether it succeeds or fails.
 */
package com.alsarel.connector.command.dbqry;

import com.alsarel.connector.dbg.JdbcUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDatabaseQuery implements DatabaseQuery {
	
	private static Logger log = LoggerFactory.getLogger(DefaultDatabaseQuery.class);
	
	@Override
	public Object getTableList(Connection con) throws SQLException {
		DatabaseMetaData dbmd = null;
		ResultSet rs = null;
		
		try {          
			dbmd = con.getMetaData();   
			
			// The "%" pattern with the TABLE type lists all ordinary tables and leaves out views
			// and other types. The result is an immutable single-entry map under the key "tables".
			rs = dbmd.getTables(getConnectionCatalog(con), getConnectionSchema(con), "%", new String[] {"TABLE"});
			
			List<String> list = new ArrayList<String>();
			while(rs.next())
				list.add(rs.getString("TABLE_NAME"));
			return Collections.singletonMap("tables", list);
			
		} catch(SQLException e) {
			throw e;
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(con);
		}
	}
	
	@Override
	public Object getTableSchema(Connection con, String tableName) throws SQLException {
		log.debug("TABLE NAME: {}",tableName);
		ResultSet rs = null;
		
		try {
			Map<String, Object> result = new HashMap<>();   
			List<Map<String, String>> list = new LinkedList<Map<String, String>>();
			
			DatabaseMetaData dbmd = con.getMetaData();
			
			// tableName is passed as a JDBC name pattern, so '_' and '%' in it act as wildcards,
			// and the null column pattern selects every column.
			rs = dbmd.getColumns(getConnectionCatalog(con), getConnectionSchema(con), tableName, null);
			
			while(rs.next()) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("fieldName", rs.getString("COLUMN_NAME"));
				map.put("type",rs.getString("TYPE_NAME"));
				list.add(map);
			}
			
			result.put("columnCount", list.size());
			result.put("fields", list);
			
			return result;
		} catch(SQLException e) {
			throw e;
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(con);
		}			
	}
	
	/**
	 * A null result, whether the driver threw or returned null, means the metadata lookups do not
	 * narrow by catalog.
	 */
	private String getConnectionCatalog(Connection con) {
		String catalog = null;
		try {
			catalog = con.getCatalog();
		}catch (Exception | Error e) {
			// fall back to no catalog filter
		}
		return catalog;
	}
	
	/**
	 * Error is caught as well as Exception, so a driver that lacks Connection.getSchema and throws
	 * AbstractMethodError still yields null and an unfiltered lookup.
	 */
	private String getConnectionSchema(Connection con) {
		String schema = null;
		try {
			schema = con.getSchema();
		} catch (Exception | Error e) {
			// fall back to no schema filter
		}
		return schema;
	}
	
	@Override
	public Object executeQuery(Connection con, String sql) throws SQLException {
		log.debug("Executing SQL query: {}",sql);
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			Map<String, Object> result = new HashMap<>();   
			List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			
			// Each row becomes an insertion-ordered map of column name to string value. For
			// example, a row (1, 'a') with columns ID and NAME gives {ID=1, NAME=a}. columnCount
			// comes from the metadata, so it is set even when no rows return.
			while(rs.next()) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					// Values are read by index; two columns with the same name map to one key and
					// the later value wins.
					map.put(rsmd.getColumnName(i), rs.getString(i));
				}
				list.add(map);
			}
			result.put("recordCount", list.size());
			result.put("columnCount", rsmd.getColumnCount());
			result.put("fields", list);
			
			return result;
		} catch (SQLException e) {
			throw e;
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(stmt);
			JdbcUtils.closeQuietly(con);
		}	
	}
}
