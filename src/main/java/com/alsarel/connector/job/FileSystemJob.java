/*
 * Configures a job that reads from local source directories, with an optional filter of denied
 * names. validate runs the shared checks and then validateInternal. A subclass can override
 * validateInternal to check its sources another way while keeping the shared checks.
 */
package com.alsarel.connector.job;

import com.alsarel.connector.util.OrderedProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FileSystemJob extends AbstractJob
{
	private static final long serialVersionUID = 4768456872298865908L;

	private List<String> sources;

	private FilenameFilter forbidden;

	/**
	 * Package-private so that a subclass can pass its own type constant.
	 */
	FileSystemJob(String type, String id, String mode)
	{
		super(type, id, mode);
	}

	public FileSystemJob(String id, String mode)
	{
		this(FSG, id, mode);
	}

	public List<String> getSources()
	{
		return sources;
	}

	public void setSources(List<String> sources)
	{
		this.sources = sources;
	}

	public void setDeniedDirectoryFilter(FilenameFilter filter)
	{
		this.forbidden = filter;
	}

	public boolean accept(String name)
	{
		// The filter is called with a null directory and only the name. A name is accepted when no
		// filter is set or when the filter does not match it, so a filter must cope with a null
		// directory.
		return forbidden == null || !forbidden.accept(null, name);
	}

	@Override
	public void validate()
	{
		super.validate();
		validateInternal();
	}

	protected void validateInternal()
	{
		// There must be at least one source, and each one must be an existing local directory. The
		// first failing source throws.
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
		
		// Sources are joined with commas, so ["/a","/b"] gives "/a,/b". A null list gives "".
		props.setProperty("source_dir", sources != null ? StringUtils.join(sources, ',') : "");

		return props;
	}
}
