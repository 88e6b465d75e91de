/*
 * Finds a free TCP port by opening and closing a server socket on each candidate, counting up from
 * the requested port.
 */
package com.solmerix.hq.server;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerUtil {

	public static final int MAX_PORT_NUMBER = 49151;
	
	private ServerUtil() {}

	/**
	 * Returns -1 once the candidate reaches MAX_PORT_NUMBER, which is itself never tested; e.g.
	 * 49150 busy gives 49151, then -1.
	 */
	public static int getAvailablePort(int port) {
		while (!isAvailable(port)) {
			port++;
			if (port >= MAX_PORT_NUMBER) {
				return -1;
			}
		}
		return port;
	}

	private static boolean isAvailable(int port) {
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			serverSocket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
