/*
 * Drives a full sign-in. It starts the authentication service for a new context, waits for the
 * local sign-in server to get a port, sends an sso success message over a wss connection and
 * expects "ok". It then checks that the token reached the shared prefs file, that the user fields
 * were read from the token and that the participant heard of the sign-in. Finally it removes the
 * token from the file without going through the service, then logs out, and checks that both steps
 * end the session.
 */
package com.solmerix.hq.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.TestParticipant;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.UserInfo;
import com.solmerix.hq.utils.FileUtil;
import com.solmerix.hq.utils.SslTrustingContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

class AuthenticationServiceTest {

	/**
	 * The daemon's Eclipse preference file under the insights root, where the service stores the
	 * token and notices when it changes.
	 */
	private static final String PREFS = InsightsProperties.getInsightsRoot()
			+ "/daemon/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.solmerix.hq.daemon.prefs";

	/**
	 * Builds a three-part token "h.<payload>.s" whose middle is unpadded URL-safe Base64 of JSON
	 * with a data field that holds the user wrapper as an escaped string. For userJson
	 * {"id":"u1"}, the payload text is {"data":"{\"user\":{\"id\":\"u1\"}}"}.
	 */
	static String token(String userJson) {
		String data = "{\"data\":" + new com.genuitec.gson.JsonPrimitive("{\"user\":" + userJson + "}") + "}";
		return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + ".s";
	}

	@Test
	void signInOverSecureWebSocketStoresTokenAndTellsListeners() throws Exception {
		Object context = new Object();
		TestParticipant participant = TestParticipant.forContext(context);
		AuthenticationService service = AuthenticationService.forContext(context);
		service.startup();

		int port = waitForPort(service);

		String token = token("{\"id\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}");
		CompletableFuture<String> reply = new CompletableFuture<>();
		WebSocketClient client = new WebSocketClient(URI.create("wss://localhost:" + port + "/")) {
			public void onOpen(ServerHandshake handshake) {
				send("{\"type\":\"sso\",\"action\":\"success\",\"token\":\"" + token + "\",\"ctgid\":\"c1\",\"saasToken\":\"s1\"}");
			}
			public void onMessage(String message) { reply.complete(message); }
			public void onClose(int code, String reason, boolean remote) {}
			public void onError(Exception ex) { reply.completeExceptionally(ex); }
		};
		client.setSocketFactory(SslTrustingContext.getTrustingContext().getSocketFactory());
		client.connectBlocking(10, TimeUnit.SECONDS);
		// Waiting for the reply ensures the server has handled the message before the file and the
		// service are checked.
		assertEquals("ok", reply.get(10, TimeUnit.SECONDS));
		client.closeBlocking();

		assertEquals(token, FileUtil.readProperty(PREFS, "com.solmerix.hq.auth.token").orElse(null));
		assertTrue(service.isAuthenticated());
		UserInfo user = service.getUserInfo().get();
		assertEquals("u1", user.id);
		assertEquals("Ann", user.name);
		assertEquals("ann@example.com", user.email);
		waitFor(() -> participant.authStates.contains(AuthResult.ONLINE_AUTHORIZED));

		// another IDE signs out: the token leaves the shared file, and this one follows
		FileUtil.alterProperty(PREFS, "com.solmerix.hq.auth.token", null);
		// The service notices the file change on its own, so the test polls instead of asserting
		// at once.
		waitFor(() -> !service.isAuthenticated());
		assertTrue(service.getToken().isEmpty());

		// Logging out after the session has already ended must still leave no token and report the
		// unauthorised state.
		service.logout();
		assertFalse(service.isAuthenticated());
		assertTrue(service.getToken().isEmpty());
		assertTrue(FileUtil.readProperty(PREFS, "com.solmerix.hq.auth.token").isEmpty());
		waitFor(() -> participant.authStates.contains(AuthResult.ONLINE_NOT_AUTHORIZED));
	}

	/**
	 * Reads the private authServer field every 100 ms for up to 20 seconds; a positive port means
	 * the server has been given one.
	 */
	private static int waitForPort(AuthenticationService service) throws Exception {
		var field = AuthenticationService.class.getDeclaredField("authServer");
		field.setAccessible(true);
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			AuthorizationServer server = (AuthorizationServer) field.get(service);
			if (server != null && server.getPort() > 0) {
				return server.getPort();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("sign-in server did not start");
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// The final check evaluates the condition once more, so a timeout fails the test instead
		// of passing silently.
		assertTrue(condition.getAsBoolean());
	}
}
