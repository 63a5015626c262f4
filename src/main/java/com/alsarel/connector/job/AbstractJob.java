/*
 * Holds the settings every job type shares and checks them. Type, id and mode are fixed by the
 * constructor. The other options come through setters that ignore null or out-of-range input, so
 * the field defaults stay in place. validate checks the target directory and the data mapping, and
 * toProperties exports the settings as flat keys. Subclasses extend both methods by calling the
 * super version first and then adding their own checks or keys.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.job.DataMapping.Method;
import com.alsarel.connector.util.OrderedProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJob implements Job, Serializable
{
	private static final long serialVersionUID = 3686496465180077611L;

	protected String type;

	protected String id;

	protected String mode;
	
	/**
	 * Stays "clear" unless setInitial receives a non-null value, which is stored in lower case.
	 */
	protected String initial = "clear";

	protected String format = "fgf";

	protected String charset = "UTF-8";

	protected String target;

	protected File targetDir;

	protected int queueSize = 100;

	protected int threadCount = 4;
	
	protected boolean bulk;

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. setMaxFileSize only replaces it with a positive size.
	 */
	protected long maxFileSize = 10 * 1024 * 1024;

	protected Method beforeProc;

	protected Method afterProc;

	protected DataMappingInfo dmi;
	
	private boolean ignoreCase;

	protected AbstractJob(String type, String id, String mode)
	{
		this.id = id;
		this.type = type;
		this.mode = mode;

		// Computed once here, so only the exact mode "bulk" gives a bulk job. Any other mode,
		// including null or "inc", makes isIncremental return true.
		this.bulk = BULK_MODE.equals(mode);
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getID()
	{
		return id;
	}

	@Override
	public String getMode()
	{
		return this.mode;
	}
	
	@Override
	public String getInitial()
	{
		return initial;
	}

	public void setInitial(String initial)
	{
		if (initial != null) this.initial = initial.toLowerCase();
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		// "text" in any case becomes "txt". Other values are lower-cased, so "FGF" becomes "fgf".
		if (format != null) this.format = "text".equalsIgnoreCase(format) ? "txt" : format.toLowerCase();
	}

	@Override
	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		if (charset != null) this.charset = charset;
	}

	@Override
	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		if (target != null)
		{
			this.target = target;
			// targetDir is only ever assigned here together with target, so it is non-null
			// whenever target is non-null. validate relies on that.
			this.targetDir = new File(target);
		}
	}

	@Override
	public File getTargetDir()
	{
		return targetDir;
	}

	@Override
	public int getQueueSize()
	{
		return queueSize;
	}

	public void setQueueSize(int size)
	{
		// Zero or negative sizes are ignored and the previous value, 100 by default, is kept. The
		// thread count and max file size setters follow the same rule.
		if (size > 0) this.queueSize = size;
	}

	@Override
	public int getThreadCount()
	{
		return threadCount;
	}

	public void setThreadCount(int count)
	{
		if (count > 0) this.threadCount = count;
	}

	@Override
	public long getMaxFileSize()
	{
		return maxFileSize ;
	}
	
	public void setMaxFileSize(long size)
	{
		if (size > 0) this.maxFileSize = size;
	}

	@Override
	public boolean isBulk()
	{
		return bulk;
	}
	
	@Override
	public boolean isIncremental()
	{
		return !bulk;
	}

	@Override
	public Method getBeforeProc()
	{
		return beforeProc;
	}

	public void setBeforeProc(Method beforeProc)
	{
		this.beforeProc = beforeProc;
	}

	@Override
	public Method getAfterProc()
	{
		return afterProc;
	}

	public void setAfterProc(Method afterProc)
	{
		this.afterProc = afterProc;
	}

	@Override
	public DataMappingInfo getDataMappingInfo()
	{
		return dmi;
	}

	public void setDataMappingInfo(DataMappingInfo dmi)
	{
		this.dmi = dmi;
	}
	
	@Override
	public boolean isIgnoreCase()
	{
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	public void validate()
	{
		if (this.target == null)
			throw new IllegalArgumentException("Missing mandatory option 'target_dir'");

		// A target that does not exist yet passes; only an existing path that is not a directory
		// is rejected.
		if (targetDir.exists() && !targetDir.isDirectory()) 
			throw new IllegalArgumentException("Destination '" + targetDir + "' is not a directory");

		if (dmi == null)
			throw new IllegalArgumentException("Missing mandatory option 'field_mapping'");
		
		// The mapping's own ambiguity check runs last, after the target checks have passed.
		dmi.validate();
	}

	public String getSimpleName()
	{
		// For example type "dbg", mode "bulk" and id "a" give "DBG bulk job 'a'". Any non-bulk
		// mode prints as "incremental", whatever the mode string is. type must not be null here.
		return this.type.toUpperCase() + " " + (this.isIncremental() ? "incremental" : this.mode) + " job '" + id + "'";
	}

	public Properties toProperties()
	{
		Properties props = new OrderedProperties();
		
		// Properties rejects null values, so null strings are written as "" through defaultString.
		props.setProperty("type", StringUtils.defaultString(this.type));
		props.setProperty("name", StringUtils.defaultString(this.id));
		props.setProperty("mode", StringUtils.defaultString(this.mode));
		props.setProperty("charset", StringUtils.defaultString(this.charset));
		props.setProperty("max_file_size", String.valueOf(this.maxFileSize));
		props.setProperty("target_dir", StringUtils.defaultString(this.target));
		props.setProperty("init", StringUtils.defaultString(this.initial));
		props.setProperty("queue_size", String.valueOf(this.queueSize));
		props.setProperty("thread_count", String.valueOf(this.threadCount));

		return props;
	}
}
