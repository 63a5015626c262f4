/*
 * A file-system job whose sources are paths on a remote host reached through an RTM client at
 * rtmUrl and rtmPort. Instead of checking local directories, it validates each source by asking
 * the remote side to list it and checking that the reply parses as a listing.
 */
package com.alsarel.connector.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsarel.connector.fsg.RemoteFileSystemConnectorManager;
import com.alsarel.rtm.client.RTMClient;
import com.alsarel.rtm.rmi.TcpConnectionSource;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class RemoteFileSystemJob extends FileSystemJob
{
	private static final long serialVersionUID = -3597912464040439228L;

	private String rtmUrl;

	private int rtmPort;

	public RemoteFileSystemJob(String id, String mode)
	{
		super(RFSG, id, mode);
	}

	public String getRtmUrl()
	{
		return this.rtmUrl;
	}

	public void setRtmUrl(String rtmUrl)
	{
		this.rtmUrl = rtmUrl;
	}

	public int getRtmPort()
	{
		return this.rtmPort;
	}

	public void setRtmPort(int rtmPort)
	{
		this.rtmPort = rtmPort;
	}

	@Override
	public void validateInternal()
	{
		// The shared target and mapping checks have already run, because FileSystemJob.validate
		// calls this method after them.
		List<String> sources = this.getSources();

		if (CollectionUtils.isEmpty(sources))
			throw new IllegalArgumentException("Missing mandatory option 'source_dir'");

		for(String source : sources)
		{
			try
			{
				// A new client is created for each source, and the path is quoted before being put
				// into the "ls" command.
				RTMClient client = new RTMClient();
				client.setConnectionSource(new TcpConnectionSource(this.rtmUrl, this.rtmPort));

				String result = client.execute("ls " + RemoteFileSystemConnectorManager.quote(source));
				// The reply must parse as a JSON array of objects. The parsed value is only used
				// as a check, so a reply that is not JSON counts as an inaccessible source.
				new ObjectMapper().readValue(result, Map[].class);
			}
			catch (Exception e) {
				// Every failure, whether in connecting, executing or parsing, is wrapped in a
				// RuntimeException naming the source, not an IllegalArgumentException.
				throw new RuntimeException("Unable to access source '" + source + "'", e);
			}
		}
	}
}
