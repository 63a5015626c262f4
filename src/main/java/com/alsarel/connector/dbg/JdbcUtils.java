package com.alsarel.connector.dbg;

import com.alsarel.connector.util.CipherUtils;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;

public class JdbcUtils {

	/**
	 * One pooled data source per name, created on first use and closed by the shutdown hook.
	 */
	private static Map<String, BasicDataSource> dataSources = new HashMap<String, BasicDataSource>();

	/**
	 * Looks the name up in the data_source option that the job parsers fill; "_self" is the job's
	 * own data source.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized DataSource getDataSource(String name) {
		// Synchronized, so concurrent callers for one name share a single pool instead of each
		// creating one.
		BasicDataSource dataSource = dataSources.get(name);

		if (dataSource == null) {
			Map<String, Properties> map = (Map<String, Properties>) Config.getOption("data_source");
			Properties props = map != null ? map.get(name) : null;

			if (props == null) {
				throw new IllegalArgumentException("Data source '" + name + "' undefined");
			}

			dataSource = new BasicDataSource();
			dataSource.setDriverClassName(props.getProperty("driver"));
			// url, user and password may be stored encrypted and are decrypted here; the driver
			// class name is used as written.
			dataSource.setUrl(CipherUtils.decryptIfEnc(props.getProperty("url")));
			dataSource.setUsername(CipherUtils.decryptIfEnc(props.getProperty("user")));
			dataSource.setPassword(CipherUtils.decryptIfEnc(props.getProperty("password")));

			dataSources.put(name, dataSource);
		}

		return dataSource;
	}

	/**
	 * After this, a later getDataSource call creates a fresh pool for the same name.
	 */
	public static synchronized void closeDataSources() {
		for (BasicDataSource dataSource : dataSources.values()) {
			try {
				dataSource.close();
			} catch (SQLException e) {
				// ignored.
			}
		}
		dataSources.clear();
	}

	public static void closeQuietly(Connection con) {
		try {
			if (con != null) con.close();
		} catch (SQLException e) {
			// ignored.
		}
	}

	public static void closeQuietly(Statement stmt) {
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			// ignored.
		}
	}

	public static void closeQuietly(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			// ignored.
		}
	}

	/**
	 * Column labels in lower case, the case that DataMappingInfo keeps column names in.
	 */
	public static String[] getColumnNames(ResultSetMetaData rsmd) throws SQLException {
		String[] columnNames = new String[rsmd.getColumnCount()];

		for (int i = 0; i < columnNames.length; i++) {
			// Columns are named by label, so a SQL alias replaces the column name.
			columnNames[i] = StringUtils.lowerCase(rsmd.getColumnLabel(i + 1));
		}
		return columnNames;
	}

	/**
	 * A sub-job parameter, when there is one, is bound to the query's '?'.
	 */
	public static PreparedStatement prepareStatement(Connection con, String sql, Object param) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement(sql);

		if (param != null) {
			// Only the first '?' is bound; any further parameters are left for the caller to set.
			pstmt.setObject(1, param);
		}
		return pstmt;
	}

	/**
	 * The query with its parameter written in place of the '?', for the log only.
	 */
	public static String fillParameter(String sql, Object param) {
		if (param == null) {
			return sql;
		}

		// String values are quoted without escaping, e.g. "id=?" with "a" gives "id='a'".
		String value = param instanceof String ? "'" + param + "'" : String.valueOf(param);
		return StringUtils.replaceOnce(sql, "?", value);
	}

	/**
	 * Reads a column as text: dates and timestamps in Utils.DEFAULT_DATETIME_FORMAT, so marks
	 * compare as text, and CLOBs whole.
	 */
	public static Object getObject(int sqlType, int index, ResultSet rs) throws SQLException {
		switch (sqlType) {
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			Timestamp timestamp = rs.getTimestamp(index);
			return timestamp != null ? Utils.DEFAULT_DATETIME_FORMAT.format(timestamp) : null;
		case Types.CLOB:
		case Types.NCLOB:
			Clob clob = rs.getClob(index);
			// CLOB positions start at 1, so this reads the whole value.
			return clob != null ? clob.getSubString(1, (int) clob.length()) : null;
		default:
			return rs.getString(index);
		}
	}

	/**
	 * "auto" counts the rows of the main query; any other count query is used as written.
	 */
	public static String getCountSql(String sql, String countSql) {
		if ("auto".equalsIgnoreCase(StringUtils.trim(countSql))) {
			// Several databases require an alias on a derived table, hence T; "SELECT a FROM t"
			// becomes "SELECT COUNT(*) FROM (SELECT a FROM t) T".
			return "SELECT COUNT(*) FROM (" + sql + ") T";
		}
		return countSql;
	}
}
