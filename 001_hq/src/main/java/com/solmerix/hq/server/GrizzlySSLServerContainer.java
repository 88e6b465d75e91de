/*
 * Runs Tyrus WebSocket endpoints over TLS on a Grizzly HTTP server. The factory keeps one SSL
 * context and hands it to every container it creates. Each container owns a Tyrus engine, which
 * receives endpoint registrations under the context path that start records. Start builds a secure
 * listener bound to localhost, attaches the WebSocket add-on, starts the server and only then runs
 * Tyrus' own start; stop undoes these steps in the reverse order.
 */
package com.solmerix.hq.server;

import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.strategies.WorkerThreadIOStrategy;
import org.glassfish.tyrus.container.grizzly.server.WebSocketAddOn;
import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.ServerContainerFactory;
import org.glassfish.tyrus.spi.WebSocketEngine;

/**
 * A Tyrus server container that serves its endpoints over TLS (wss) on a Grizzly listener bound
 * to localhost, with the given SSL context.
 */
public class GrizzlySSLServerContainer extends ServerContainerFactory {

	/**
	 * Every container this factory creates uses this context, so all of them present the same key.
	 */
	private final SSLContext sslContext;

	public GrizzlySSLServerContainer(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	@Override
	public ServerContainer createContainer(Map<String, Object> properties) {
		return new SSLServerContainer();
	}

	private final class SSLServerContainer extends TyrusServerContainer {

		private final WebSocketEngine engine = TyrusWebSocketEngine.builder(this).build();
		private HttpServer server;
		private String contextPath;

		SSLServerContainer() {
			// The cast selects the constructor that takes a set of endpoint classes; none are
			// given up front, so endpoints arrive through the register methods.
			super((Set<Class<?>>) null);
		}

		@Override
		public void register(Class<?> endpointClass) throws DeploymentException {
			// Before start has run, contextPath is still null, and the endpoint is registered with
			// that null path.
			engine.register(endpointClass, contextPath);
		}

		@Override
		public void register(ServerEndpointConfig serverEndpointConfig) throws DeploymentException {
			engine.register(serverEndpointConfig, contextPath);
		}

		@Override
		public WebSocketEngine getWebSocketEngine() {
			return engine;
		}

		@Override
		public void start(String rootPath, int port) throws IOException, DeploymentException {
			contextPath = rootPath;
			server = new HttpServer();
			NetworkListener listener = new NetworkListener("grizzly-ssl", "localhost", port);
			listener.setSecure(true);
			// Server mode, with client certificates neither requested nor required.
			listener.setSSLEngineConfig(new SSLEngineConfigurator(sslContext, false, false, false));
			listener.getTransport().setIOStrategy(WorkerThreadIOStrategy.getInstance());
			// A negative idle timeout turns off the keep-alive timeout, so that timer never closes
			// idle connections.
			listener.getKeepAlive().setIdleTimeoutInSeconds(-1);
			listener.registerAddOn(webSocketAddOn(rootPath));
			server.addListener(listener);
			server.start();
			super.start(rootPath, port);
		}

		/**
		 * Tyrus' add-on that puts the WebSocket filter in front of the HTTP one; its constructor is
		 * package-private.
		 */
		private AddOn webSocketAddOn(String rootPath) throws IOException {
			try {
				// If the add-on's constructor signature ever differs, this lookup fails, and start
				// reports the failure as an IOException.
				Constructor<WebSocketAddOn> constructor = WebSocketAddOn.class.getDeclaredConstructor(ServerContainer.class, String.class);
				constructor.setAccessible(true);
				return constructor.newInstance(this, rootPath);
			} catch (ReflectiveOperationException e) {
				throw new IOException("Could not set up the WebSocket add-on", e);
			}
		}

		@Override
		public void stop() {
			// server is still null when stop runs before start.
			super.stop();
			if (server != null) {
				server.shutdownNow();
			}
		}
	}
}
