/*
 * Collects a job's field mappings, its primary field names, and the column names and types read
 * from result-set metadata. setMetaData records the columns once. If no mappings were added before
 * that call, it creates one mapping per column with the same field and column name.
 * getPrimaryMappings resolves the primary field names to mappings on its first call and caches the
 * result. Both of these methods are synchronized so that concurrent callers see a single
 * initialisation.
 */
package com.alsarel.connector.job;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMappingInfo
{
	private static Logger log = LoggerFactory.getLogger(DataMappingInfo.class);

	private String name;

	private String[] primaryFields;

	/**
	 * null means not resolved yet. Once built, the list is reused, so primary fields set or
	 * mappings added afterwards are not reflected.
	 */
	private List<DataMapping> primaryMappings = null;
	
	private List<DataMapping> mappings = new ArrayList<>();

	private String[] columnNames;
	
	private Map<String, Integer> columnTypes = new HashMap<>();

	public String getName()
	{
		return name;
	}

	public String[] getPrimaryFields()
	{
		return primaryFields;
	}

	public void setPrimaryFields(String[] pk)
	{
		primaryFields = pk;
	}

	public List<DataMapping> getMappings()
	{
		return mappings;
	}

	public DataMapping getMappingByColumnName(String columnName)
	{
		if (this.mappings == null || columnName == null) return null;

		for (DataMapping mapping : this.mappings)
		{
			// The first mapping whose column matches exactly, case-sensitively, is returned.
			// setMetaData stores labels in lower case, so callers need to pass lower-case names
			// when looking up generated mappings.
			if (columnName.equals(mapping.getColumnName()))
			{
				return mapping;
			}
		}

		return null;
	}

	public synchronized List<DataMapping> getPrimaryMappings()
	{
		if (this.primaryMappings == null)
		{
			this.primaryMappings = new ArrayList<>();

			if (ArrayUtils.isNotEmpty(primaryFields))
			{
				for (String field : primaryFields)
				{
					for (DataMapping mapping : this.mappings)
					{
						// Each primary field takes the first mapping with that field name, and the
						// list follows the order of primaryFields.
						if (field.equals(mapping.getFieldName()))
						{
							this.primaryMappings.add(mapping);
							break;
						}
					}
				}

				// For example, with primary fields {"id","code"} where only "id" is mapped, the
				// sizes are 1 and 2. A warning is logged and the partial list is still cached and
				// returned.
				if (this.primaryMappings.size() != primaryFields.length)
				{
					log.warn("Cannot resolve primary fields '{}'", StringUtils.join(primaryFields, "|"));
				}
			}
		}

		return primaryMappings;
	}

	public int size()
	{
		return this.mappings.size();
	}

	public void add(DataMapping dataMapping)
	{
		mappings.add(dataMapping);
	}

	public int getColumnCount()
	{
		return this.columnNames == null ? 0 : this.columnNames.length;
	}

	public String[] getColumnNames()
	{
		return this.columnNames;
	}

	public String[] findColumnNames()
	{
		Set<String> set = new HashSet<>();

		for (DataMapping mapping : this.getMappings())
		{
			if (CollectionUtils.isNotEmpty(mapping.getMethods()))
			{
				for (DataMapping.Method method : mapping.getMethods())
				{
					String[] args = method.getArgs();

					if (ArrayUtils.isNotEmpty(args))
					{
						for (String arg : args)
						{
							if (arg.startsWith("@")) set.add(StringUtils.strip(arg, "@"));
						}
					}
				}
			}
			else
			{
				set.add(mapping.getColumnName());
			}
		}

		return set.toArray(new String[set.size()]);
	}

	public int getColumnType(String columnName)
	{
		// The name must be one recorded by setMetaData. An unknown name yields null, and unboxing
		// it throws NullPointerException.
		return this.columnTypes.get(columnName);
	}

	public synchronized void setMetaData(ResultSetMetaData rsmd) throws SQLException
	{
		// Only the first call takes effect; metadata passed later is ignored.
		if (this.columnNames == null)
		{
			int columnCount = rsmd.getColumnCount();
			this.columnNames = new String[columnCount];
			
			for (int i = 0; i < columnCount; i++)
			{
				// JDBC columns are numbered from 1, hence i + 1. Labels are lower-cased, so
				// "CUST_ID" is stored as "cust_id".
				this.columnNames[i] = StringUtils.lowerCase(rsmd.getColumnLabel(i + 1));
				this.columnTypes.put(this.columnNames[i], rsmd.getColumnType(i + 1));
			}

			// Default mappings are created only when none were configured. Configured mappings are
			// never merged with the columns.
			if (this.size() == 0)
			{
				for (int i = 0; i < columnCount; i++)
				{
					DataMapping mapping = new DataMapping(this.columnNames[i], this.columnNames[i]);
					this.mappings.add(mapping);
				}
			}
		}
	}

	public void validate()
	{
		if (this.mappings == null) return;

		// The first pass collects the columns of mappings without methods. The second pass rejects
		// any mapping with methods whose column is already in the set. For example, a plain "name"
		// mapping plus a method mapping on column "name" throws. Two plain mappings on the same
		// column are allowed.
		Set<String> set = new HashSet<>(this.mappings.size());

		for (DataMapping mapping : this.mappings)
		{
			if (mapping.getMethods() == null) set.add(mapping.getColumnName());
		}

		for (DataMapping mapping : this.mappings)
		{
			if (mapping.getMethods() == null) continue;

			if (!set.add(mapping.getColumnName()))
			{
				throw new IllegalArgumentException("Ambiguous column name '" + mapping.getColumnName() + "' in mapping field '" + mapping.getFieldName() + "'");
			}
		}
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
