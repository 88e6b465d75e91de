/*
 * Base for a TLS WebSocket server. startServer probes for a free port starting at the requested
 * one, then createServer builds a Grizzly SSL container, starts it on "/" and registers the
 * subclass's endpoint class. Subclasses supply that class, a description and callbacks for
 * creation, failure and session events. A bind failure retries one port higher by clearing the
 * guard flag and calling startServer again. A static map records, per started container, the
 * server object that started it.
 */
package com.solmerix.hq.server;

import com.solmerix.hq.ILogger;

import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.net.BindException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;

public abstract class AbstractSSLWebSocketServer {

	/**
	 * Handshake configurator that writes CORS headers allowing any origin and the listed methods
	 * and headers into the response, then defers to the default configurator.
	 */
	public static class ServerConfigurator extends ServerEndpointConfig.Configurator {

		@Override
		public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
			Map<String, List<String>> headers = response.getHeaders();
			headers.put("Access-Control-Allow-Origin", Arrays.asList("*"));
			headers.put("Access-Control-Allow-Methods", Arrays.asList("GET", "POST", "PATCH", "PUT", "DELETE", "OPTIONS"));
			headers.put("Access-Control-Allow-Headers", Arrays.asList("Content-Type", "Authorization", "Accept", "Accept-Language", "X-Authorization", "access-control-request-method",
					"access-control-request-headers", "access-control-allow-origin"));
			super.modifyHandshake(sec, request, response);
		}
	}

	static {
		// Runs when the class loads, so if the logging manager initializes afterwards it
		// instantiates LoggerConfig to set up logging.
		System.setProperty("java.util.logging.config.class", "com.solmerix.hq.server.LoggerConfig");
	}

	/**
	 * Weak keys let an entry disappear once its container is no longer referenced elsewhere; the
	 * map itself is not synchronized.
	 */
	protected static Map<WebSocketContainer, AbstractSSLWebSocketServer> selfForContainer = new WeakHashMap<>();

	/**
	 * Guards against starting twice: it is cleared only on a bind failure, so after success or any
	 * other failure later startServer calls do nothing.
	 */
	private boolean isServerAboutToBeStarted;
	private ServerContainer serverContainer;
	private int serverPort;
	private ILogger logger;

	public AbstractSSLWebSocketServer(ILogger logger) {
		this.logger = logger;
		isServerAboutToBeStarted = false;
	}

	/**
	 * Stops the container only if one was created, but calls onStop in every case, including when
	 * no server ever started.
	 */
	public final void stop() {
		if (serverContainer != null) {
			serverContainer.stop();
		}
		onStop();
	}

	public int getPort() {
		return serverPort;
	}

	public ILogger getLogger() {
		return logger;
	}

	/**
	 * If no port from the requested one up to MAX_PORT_NUMBER is free, logs the range and calls
	 * stop, which then only runs onStop.
	 */
	protected void startServer(int port) {
		if (isServerAboutToBeStarted) {
			return;
		}
		isServerAboutToBeStarted = true;
		int availablePort = ServerUtil.getAvailablePort(port);
		if (availablePort == -1) {
			logger.log("Server could not be started, no available port found in range: " + port + "-" + ServerUtil.MAX_PORT_NUMBER);
			stop();
			return;
		}
		createServer(availablePort);
	}

	/**
	 * The port was free when probed but can be taken before binding, which surfaces here as a
	 * BindException.
	 */
	protected void createServer(int port) {
		try {
			GrizzlySSLServerContainer container = new GrizzlySSLServerContainer(SSLContextProvider.buildSSLContext());
			TyrusServerContainer serverContainer = (TyrusServerContainer) container.createContainer(Collections.emptyMap());
			serverContainer.start("/", port);
			serverContainer.register(getWebSocketServerClass());
			this.serverPort = port;
			this.serverContainer = serverContainer;
			String serverDescriptor = getServerDescription();
			if (serverDescriptor != null) {
				logger.log(serverDescriptor + " started successfuly");
			}
			logger.debug("[SERVER]: Server is up and running [port " + getPort() + "].....");
			// Recorded only after start and register have both succeeded.
			selfForContainer.put(serverContainer, this);
			onServerCreated();
		} catch (BindException e) {
			logger.debug("[SERVER]: Port already taken: " + port);
			isServerAboutToBeStarted = false;
			startServer(port + 1);
		} catch (Throwable t) {
			logger.debug("[SERVER]: Server could not start due to fatal error:" + t.getMessage());
			onServerStartFailure(t);
		}
	}

	public abstract Class<?> getWebSocketServerClass();

	public abstract String getServerDescription();

	public abstract void onServerCreated();

	public abstract void onServerStartFailure(Throwable error);

	public abstract void onOpen(Session session);

	public abstract String onMessage(String message, Session session);

	public abstract void onClose(Session session);

	public void onError(Session session, Throwable t) {
		logger.debug("[SERVER]: Error: " + t.getMessage());
	}

	public void onStop() {
		logger.debug("[SERVER]: Server is stopped...");
	}

}
