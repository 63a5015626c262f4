/*
 * Stand-in for the remote task manager's connection source (com.alsarel.rtm), which no registry
 * serves. It only holds the host and port that the job names; the RTMClient stand-in runs its
 * commands on this machine.
 */
package com.alsarel.rtm.rmi;

public class TcpConnectionSource {

	private final String host;
	private final int port;

	public TcpConnectionSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		return "rtm://" + host + ":" + port;
	}

}
