/*
 * Abstract WebSocket server on a fixed port whose endpoint class forwards open, message, close and
 * error callbacks to the server instance registered for the session's container through
 * selfForContainer. Subclasses supply onMessage, and AuthenticationService overrides the creation
 * and start-failure hooks to learn the start outcome.
 */
package com.solmerix.hq.auth;

import com.solmerix.hq.ILogger;
import com.solmerix.hq.server.AbstractSSLWebSocketServer;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

public abstract class AuthorizationServer extends AbstractSSLWebSocketServer {

	private static final int AUTH_SERVER_PORT = 16721;

	/**
	 * Holds no state; each callback looks up its owning server by the session's container.
	 */
	@ServerEndpoint(configurator = ServerConfigurator.class, value = "/")
	public static class WebSocketServer {

		@OnOpen
		public void onOpen(Session session) {
			selfForContainer.get(session.getContainer()).onOpen(session);
		}

		/**
		 * The returned string goes back to the container as this endpoint's reply.
		 */
		@OnMessage
		public String onMessage(String message, Session session) {
			return selfForContainer.get(session.getContainer()).onMessage(message, session);
		}

		@OnClose
		public void onClose(Session session) {
			selfForContainer.get(session.getContainer()).onClose(session);
		}

		@OnError
		public void onError(Session session, Throwable t) {
			selfForContainer.get(session.getContainer()).onError(session, t);
		}
	}

	public AuthorizationServer(ILogger logger) {
		super(logger);
	}

	/**
	 * Final so every subclass binds to the same port constant.
	 */
	public final void start() {
		this.startServer(AUTH_SERVER_PORT);
	}

	@Override
	public Class<?> getWebSocketServerClass() {
		return WebSocketServer.class;
	}

	@Override
	public String getServerDescription() {
		return "Authorization Server";
	}

	@Override
	public void onServerCreated() {
	}

	@Override
	public void onServerStartFailure(Throwable t) {
		getLogger().log("Authorization server could not start due to fatal error:", t);
	}

	@Override
	public void onOpen(Session session) {
	}

	@Override
	public void onClose(Session session) {
	}
}
