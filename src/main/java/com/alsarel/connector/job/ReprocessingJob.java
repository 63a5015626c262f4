/*
 * Configures a job that reads one source directory, optionally with a charset different from the
 * job's output charset. validate and toProperties extend the shared versions with this source.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.util.OrderedProperties;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ReprocessingJob extends AbstractJob
{
	private static final long serialVersionUID = 8401365624415629633L;

	private String sourceCharset;

	private String source;

	public ReprocessingJob(String id, String mode)
	{
		super(REPROC, id, mode);
	}
	
	public String getSourceCharset()
	{
		// Falls back to the job charset, which is "UTF-8" unless setCharset changed it.
		return sourceCharset != null ? sourceCharset : charset;
	}

	public void setSourceCharset(String sourceCharset)
	{
		this.sourceCharset = sourceCharset;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	@Override
	public void validate()
	{
		super.validate();

		// Both null and "" are rejected, and then the path must be an existing directory.
		if (StringUtils.isEmpty(this.source)) 
			throw new IllegalArgumentException("Missing mandatory option 'source_dir'");

		File directory = new File(source);
		
		if (!directory.isDirectory()) 
			throw new IllegalArgumentException("Source '" + source + "' does not exist or is not a directory");
	}

	public Properties toProperties()
	{
		Properties props = new OrderedProperties();
		props.putAll(super.toProperties());
		
		props.setProperty("source_dir", StringUtils.defaultString(source));

		return props;
	}
}
