/*
 * Configures a job that reads XML from local source directories. It holds an optional filter of
 * allowed file names and an optional decision method. validate requires at least one source, and
 * every source must be an existing directory.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.job.DataMapping.Method;
import com.alsarel.connector.util.OrderedProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class XMLJob extends AbstractJob
{
	private static final long serialVersionUID = -8864048173262806190L;

	public static final String NOT_XPATH = "$";

	public static final String FILE = "FILE";

	private List<String> sources;

	private FilenameFilter allowed;

	/**
	 * Only stored and returned; validate does not check it.
	 */
	private Method decisionMethod;

	public XMLJob(String id, String mode)
	{
		super(XML, id, mode);
	}

	public List<String> getSources()
	{
		return sources;
	}

	public void setSources(List<String> sources)
	{
		this.sources = sources;
	}

	public void setAllowedFileFilter(FilenameFilter filter)
	{
		this.allowed = filter;
	}

	public boolean accept(String name)
	{
		// The filter here lists allowed names, not denied ones. No filter accepts everything, and
		// the filter is called with a null directory.
		return allowed == null || allowed.accept(null, name);
	}

	public Method getDecisionMethod()
	{
		return decisionMethod;
	}

	public void setDecisionMethod(Method method)
	{
		this.decisionMethod = method;
	}

	@Override
	public void validate()
	{
		super.validate();
		
		// Same rule as FileSystemJob: at least one source, each an existing directory, and the
		// first failure throws.
		if (CollectionUtils.isEmpty(sources))
			throw new IllegalArgumentException("Missing mandatory option 'source_dir'");

		for(String source : sources)
		{
			File directory = new File(source);
			
			if (!directory.isDirectory()) 
				throw new IllegalArgumentException("Source '" + source + "' does not exist or is not a directory");
		}
	}

	public Properties toProperties()
	{
		Properties props = new OrderedProperties();
		props.putAll(super.toProperties());
		
		// Sources are joined with commas, and a null list gives "".
		props.setProperty("source_dir", sources != null ? StringUtils.join(sources, ',') : "");

		return props;
	}
}
