/*
 * Configures a job that reads through a JDBC data source. It holds a URL with driver properties, a
 * main query, optional sub-query suffixes with parameters, a fetch size and an optional
 * incremental strategy. validate adds data source, query and incremental checks after the shared
 * ones. toProperties adds the data source and the strategy's own keys.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.dbg.IncrementalStrategy;
import com.alsarel.connector.util.OrderedProperties;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DatabaseJob extends AbstractJob
{
	private static final long serialVersionUID = -8319176136031558000L;

	private String url;

	private Properties dataSourceProperties;

	private String basesql;

	private String sql;

	private boolean parallel = false;

	private List<String> subsqls;

	private List<Object> subparams;

	private int fetchSize = 128;

	private String countSql;

	private IncrementalStrategy strategy;

	public DatabaseJob(String id, String mode)
	{
		super(DBG, id, mode);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public Properties getDataSourceProperties()
	{
		return this.dataSourceProperties;
	}

	public void setDataSourceProperties(Properties properties)
	{
		this.dataSourceProperties = properties;
	}

	public String getBasesql()
	{
		return basesql;
	}

	public void setBasesql(String basesql)
	{
		this.basesql = basesql;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	public boolean isParallel()
	{
		return parallel;
	}

	public void setParallel(boolean parallel)
	{
		this.parallel = parallel;
	}

	public List<String> getSubsqls()
	{
		return subsqls;
	}

	public String getSubsql(int index)
	{
		// The suffix is appended to the main query after a space. For example, "SELECT * FROM t"
		// and "WHERE a=1" give "SELECT * FROM t WHERE a=1". This needs sql set and an index within
		// subsqls.
		return new StringBuffer(this.sql).append(' ').append(subsqls.get(index)).toString();
	}

	public void setSubsqls(List<String> subsql)
	{
		subsqls = subsql;
	}

	public int getSubsqlCount()
	{
		return subsqls != null ? subsqls.size() : 0;
	}

	public List<Object> getSubparams()
	{
		return subparams;
	}

	public Object getSubparam(int index)
	{
		// Returns null when no parameter list was set. Otherwise the index must be within the
		// list.
		return subparams != null ? subparams.get(index) : null;
	}

	public void setSubparams(List<Object> subparams)
	{
		this.subparams = subparams;
	}

	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize(int size)
	{
		// -1 leaves the value unchanged (128 by default). Any other value, including 0, is stored.
		if (size != -1) this.fetchSize = size;
	}

	public String getCountSql()
	{
		return countSql;
	}

	public void setCountSql(String countSql)
	{
		this.countSql = countSql;
	}

	public IncrementalStrategy getIncrementalStrategy()
	{
		return strategy;
	}

	public void setIncrementalStrategy(IncrementalStrategy strategy)
	{
		this.strategy = strategy;
	}

	public boolean isIncrementalType(String type)
	{
		// Returns false when no strategy is set. Otherwise type must be non-null and equal the
		// strategy's type.
		if (this.strategy != null && type.equals(this.strategy.getType())) return true;

		return false;
	}

	@Override
	public void validate()
	{
		super.validate();

		// Both a "driver" property and a URL are required.
		if (this.dataSourceProperties == null || this.dataSourceProperties.getProperty("driver") == null || this.url == null)
		{
			throw new IllegalArgumentException("Data source is not properly defined");
		}

		if (this.sql == null) throw new IllegalArgumentException("Missing mandatory option 'query'");

		// Any non-bulk mode needs a strategy and primary fields. dmi is non-null at this point
		// because super.validate already rejected a missing mapping.
		if (this.isIncremental())
		{
			if (strategy == null)
			{
				throw new IllegalArgumentException("Cannot find incremental requirement settings");
			}

			if (ArrayUtils.isEmpty(this.dmi.getPrimaryFields()))
			{
				throw new IllegalArgumentException("Primary fields are not specified in data mapping");
			}

			// The strategy checks the primary field names against its own settings.
			this.strategy.validate(this.dmi.getPrimaryFields());
		}
	}

	public Properties toProperties()
	{
		Properties props = new OrderedProperties();
		// The base keys are copied first, and the database keys are added on top.
		props.putAll(super.toProperties());
		
		props.setProperty("data_source", StringUtils.defaultString(this.url));
		props.setProperty("fetch_size", String.valueOf(this.fetchSize));

		if (strategy != null)
		{
			props.setProperty("inc_strategy", strategy.getType());
			props.setProperty("inc_thread", String.valueOf(strategy.getThreadCount()));

			// Strategy keys are added last, so they replace any earlier key with the same name.
			props.putAll(strategy.toProperties());
		}
		else
		{
			// "off" marks a job without an incremental strategy.
			props.setProperty("inc_strategy", "off");
		}

		return props;
	}
}
