/*
 * Defines three JDBC operations: list tables, describe one table's columns, and run a SQL query.
 */
package com.alsarel.connector.command.dbqry;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseQuery {
	Object getTableList(Connection con) throws SQLException;
	Object getTableSchema(Connection con, String tableName) throws SQLException;
	Object executeQuery(Connection con, String sql) throws SQLException;
}
