/*
 * Keeps one authentication state per context object: an auth token plus a client id and SaaS
 * token, stored as properties in a shared settings file and mirrored in fields. Updates come from
 * three paths: SSO success messages over the local WebSocket authorization server, phone-home
 * results, and a background thread that watches the settings file and reloads it after a
 * one-second deferral. Each path ends in refreshAuthState, which derives an AuthResult from token
 * presence and, only on a change, schedules a deferred notification of every registered listener.
 * startup must run first: it wires the listener, watcher and server, and loads the file once the
 * server future completes, whether the start succeeded or failed.
 */
package com.solmerix.hq.auth;

import com.solmerix.hq.IAuthListener;
import com.solmerix.hq.IParticipant;
import com.solmerix.hq.IPhoneHomeResultHandler;
import com.solmerix.hq.ISystemSetupListener;
import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.messages.SSOSuccessMessage;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DeploymentType;
import com.solmerix.hq.model.SystemSetup;
import com.solmerix.hq.model.UserInfo;
import com.solmerix.hq.system.PhoneHomeService;
import com.solmerix.hq.system.SystemSetupService;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.FileUtil;
import com.solmerix.hq.utils.JsonUtil;
import com.genuitec.gson.Gson;
import com.genuitec.gson.JsonObject;

import jakarta.websocket.Session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class AuthenticationService implements ISystemSetupListener, IPhoneHomeResultHandler {

	/**
	 * Weak keys let an instance be dropped once its context object is no longer referenced
	 * elsewhere; lookups use the context's equals and hashCode.
	 */
	private static final Map<Object, AuthenticationService> contextInstances = new WeakHashMap<>();

	/**
	 * Synchronized so concurrent callers for the same context get one instance; the deployment
	 * type is read once at construction and cached.
	 */
	public static synchronized AuthenticationService forContext(Object context) {
		return contextInstances.computeIfAbsent(context, key -> new AuthenticationService(context));
	}

	/**
	 * Carries a snapshot of the state and details taken at the moment of the change, so listeners
	 * see that change's values even if the fields move on before the task runs.
	 */
	private final class AuthStateNotifier extends DeferrableTask {

		private final AuthResult state;
		private final AuthDetails authDetails;

		public AuthStateNotifier(AuthResult state, AuthDetails authDetails) {
			this.state = state;
			this.authDetails = authDetails;
		}

		@Override
		protected void run() {
			// Holding the list lock makes add and remove from other threads wait until every
			// listener has been called.
			synchronized (authListeners) {
				authListeners.forEach(listener -> {
					listener.authStateChanged(state, authDetails);
				});
			}
		}
	}

	/**
	 * Each watch event on the settings file calls trigger, which schedules loadAuthDetails DELAY
	 * milliseconds later instead of reading at once.
	 */
	private final class AuthFileNotifier extends DeferrableTask {

		private static final int DELAY = 1000;

		@Override
		protected void run() {
			loadAuthDetails();
		}

		void trigger() {
			schedule(DELAY);
		}
	}

	/**
	 * {0} is the auth base URL from system setup and {1} the local server port, passed as a string
	 * so MessageFormat does not group digits: as a number, 16721 would become 16,721.
	 */
	private static final String AUTH_URL_PATTERN = "{0}/auth/daemon?port={1}";
	private static final String AUTH_FILE_NAME = "com.solmerix.hq.daemon.prefs";
	/**
	 * The watcher thread watches this file's parent directory; token, client id and SaaS token are
	 * kept as separate keys in it.
	 */
	private static final String SHARED_PROPERTIES_FILE = InsightsProperties.getInsightsRoot()
			+ "/daemon/.metadata/.plugins/org.eclipse.core.runtime/.settings/" + AUTH_FILE_NAME;
	private static final String PROP_AUTH_TOKEN = "com.solmerix.hq.auth.token";
	private static final String PROP_SAAS_TOKEN = "com.solmerix.hq.saas.token";
	private static final String PROP_CTGID = "com.solmerix.hq.ct";

	private final IParticipant participant;
	private final DeploymentType deploymentType;
	private final List<IAuthListener> authListeners = new ArrayList<>();
	private final MessageHandler messageHandler = new MessageHandler();
	/**
	 * Completed with true on server creation and false on start failure, never exceptionally here,
	 * so thenAccept callbacks run in both cases.
	 */
	private final CompletableFuture<Boolean> serverStarted = new CompletableFuture<>();

	/**
	 * In-memory copies of the stored values, where null means absent; they change only through
	 * setToken and setSaasClientInfo.
	 */
	private String token;
	private String saasToken;
	private String ctgid;
	/**
	 * User decoded from the current token; setToken clears it when the token changes.
	 */
	private UserInfo userInfoCache;
	private AuthorizationServer authServer;
	/**
	 * Null until the first refreshAuthState or onAuthStateChanged.
	 */
	private AuthResult authState;
	private Thread authFileListenerThread;
	private AuthFileNotifier authFileNotifier = new AuthFileNotifier();
	private Consumer<SSOSuccessMessage> ssoSuccessConsumer;

	private AuthenticationService(Object context) {
		this.participant = ParticipantService.INSTANCE.getParticipant(context);
		this.deploymentType = SystemSetupService.forContext(context).getDeploymentType();
	}

	/**
	 * The participant is added as a listener before any state is loaded so it receives the first
	 * notification; the file is read only after the server future completes.
	 */
	public void startup() {
		authListeners.add(participant);
		registerAuthFileListener();
		hookMessageHandler();
		startServer().thenAccept(started -> {
			loadAuthDetails();
		});
	}

	/**
	 * In SaaS deployments a stored SaaS token alone is enough, even when the state is a
	 * NOT_AUTHORIZED value.
	 */
	public boolean isAuthenticated() {
		boolean authenticated = authState == AuthResult.ONLINE_AUTHORIZED
				|| authState == AuthResult.OFFLINE_AUTHORIZED;
		if (deploymentType == DeploymentType.SAAS) {
			authenticated = authenticated || saasToken != null;
		}
		return authenticated;
	}

	/**
	 * Goes through setAuthState, so an unchanged state sends no notification and the stored values
	 * are left alone.
	 */
	public void onAuthStateChanged(AuthResult authResult) {
		setAuthState(authResult);
	}

	public void requestAuth() {
		participant.requestAuth();
	}
	
	public AuthResult getAuthState() {
		return authState;
	}
	
	public Optional<String> getToken() {
		return Optional.ofNullable(token);
	}
	
	public Optional<String> getCtgid() {
		return Optional.ofNullable(ctgid);
	}
	
	public Optional<String> getSaasToken() {
		return Optional.ofNullable(saasToken);
	}

	/**
	 * Builds a new snapshot on each call from the current field values.
	 */
	public AuthDetails getAuthDetails() {
		return new AuthDetails(token, ctgid, saasToken);
	}
	
	/**
	 * Decodes lazily and caches; a token that fails to decode leaves the cache null, so decoding
	 * is tried again on each call until the token changes.
	 */
	public Optional<UserInfo> getUserInfo() {
		if (token == null) {
			return Optional.empty();
		}
		
		if (userInfoCache == null) {
			userInfoCache = getUserInfoFromToken(token);
		}
		
		return Optional.ofNullable(userInfoCache);
	}

	/**
	 * Passes null for all three values to both the file and the fields; refreshAuthState then
	 * turns ONLINE_AUTHORIZED into ONLINE_NOT_AUTHORIZED and OFFLINE_AUTHORIZED into
	 * OFFLINE_NOT_AUTHORIZED.
	 */
	public void logout() {
		updateAuthDetails(null, null, null);
	}

	public void addAuthListener(IAuthListener listener) {
		synchronized (authListeners) {
			authListeners.add(listener);
		}
	}

	public void removeAuthListener(IAuthListener listener) {
		synchronized (authListeners) {
			authListeners.remove(listener);
		}
	}
	
	public void onSsoSuccess(Consumer<SSOSuccessMessage> consumer) {
		this.ssoSuccessConsumer = consumer;
	}

	/**
	 * The port comes from the running server, so the URL is built only once serverStarted
	 * completes; with base URL B and port 16721 the participant gets B/auth/daemon?port=16721.
	 */
	@Override
	public void setupChanged(SystemSetup systemSetup) {
		String authBaseUrl = systemSetup.getAuthUrl();
		serverStarted.thenAccept(started -> {
			String authUrl = MessageFormat.format(AUTH_URL_PATTERN, authBaseUrl, String.valueOf(authServer.getPort()));
			participant.setAuthURL(authUrl);
		});
	}

	/**
	 * Codes of 500 and above change nothing; an unauthorized result clears all values in any
	 * deployment, and other results are acted on only in SaaS deployments.
	 */
	@Override
	public void handleResult(PhoneHomeService.PhoneHomeResult result) {
		if (result.getCode() >= 500) {
			return;
		}
		if (result.isUnauthorized()) {
			updateAuthDetails(null, null, null);
			return;
		}
		if (this.deploymentType == DeploymentType.SAAS) {
			String previousToken = getToken().orElse(null);
			String newToken = result.getToken();
			String newCtgid = result.getCtgid();
			// Writes only when the client id or token differs, so repeated identical results cause
			// no file writes; the current SaaS token is passed through unchanged.
			if (!Objects.equals(result.getCtgid(), ctgid) || !Objects.equals(newToken, previousToken)) {
				updateAuthDetails(newToken, newCtgid, saasToken);
				// Fires only when the update left a non-null token different from before, e.g.
				// null to T1 or T1 to T2, but not T1 to null.
				if (token != null && !Objects.equals(token, previousToken) && ssoSuccessConsumer != null) {
					// extra notification for SSO only
					ssoSuccessConsumer.accept(new SSOSuccessMessage(token, ctgid, saasToken));
				}
			}
		}
	}

	/**
	 * The anonymous subclass routes incoming text to messageHandler and completes serverStarted
	 * from the creation and failure callbacks; SSO replies are sent separately by sendSsoOK.
	 */
	private CompletableFuture<Boolean> startServer() {
		authServer = new AuthorizationServer(participant.getLogger()) {

			@Override
			public String onMessage(String message, Session session) {
				messageHandler.handleMessage(message, session);
				return null;
			}

			@Override
			public void onServerCreated() {
				super.onServerCreated();
				serverStarted.complete(true);
			}

			@Override
			public void onServerStartFailure(Throwable t) {
				super.onServerStartFailure(t);
				serverStarted.complete(false);
			}

		};
		authServer.start();
		return serverStarted;
	}

	/**
	 * Stores the three values, replies to the sending client, then notifies the SSO consumer under
	 * the same rule as handleResult: a non-null token that differs from the previous one.
	 */
	private void hookMessageHandler() {
		messageHandler.onSsoSuccess((client, message) -> {
			String previousToken = getToken().orElse(null);
			updateAuthDetails(message.token, message.ctgid, message.saasToken);
			sendSsoOK(client);
			if (token != null && !Objects.equals(token, previousToken) && ssoSuccessConsumer != null) {
				// extra notification for SSO only
				ssoSuccessConsumer.accept(message);
			}
		});
	}

	/**
	 * Send failures are logged and not rethrown, so the update already stored stands.
	 */
	private void sendSsoOK(Session client) {
		try {
			client.getBasicRemote().sendText("ok");
		} catch (IOException e) {
			participant.getLogger().log("Could not send message to client: " + e.getMessage(), e);
		}
	}

	/**
	 * Comparing before assigning drops the cached user only when the token actually changes;
	 * setting the same token keeps it.
	 */
	private void setToken(String token) {
		if (!Objects.equals(this.token, token)) {
			this.userInfoCache = null;
		}
		this.token = token;
	}

	private void setSaasClientInfo(String ctgid, String saasToken) {
		this.ctgid = ctgid;
		this.saasToken = saasToken;
	}

	/**
	 * With a token the state is ONLINE_AUTHORIZED even if it was offline before; without one, an
	 * authorized state keeps its online or offline side, and any other previous state, null
	 * included, becomes ONLINE_NOT_AUTHORIZED.
	 */
	private void refreshAuthState() {
		AuthResult tokenPresenceAuthState;
		if (token != null) {
			tokenPresenceAuthState = AuthResult.ONLINE_AUTHORIZED;
		} else {
			if (authState == AuthResult.ONLINE_AUTHORIZED) {
				tokenPresenceAuthState = AuthResult.ONLINE_NOT_AUTHORIZED;
			} else if (authState == AuthResult.OFFLINE_AUTHORIZED) {
				tokenPresenceAuthState = AuthResult.OFFLINE_NOT_AUTHORIZED;
			} else {
				// take a wild guess - we have no data
				tokenPresenceAuthState = AuthResult.ONLINE_NOT_AUTHORIZED;
			}
		}
		setAuthState(tokenPresenceAuthState);
	}

	/**
	 * Unchanged states return early so listeners hear each transition once.
	 */
	private void setAuthState(AuthResult newState) {
		if (authState == newState) {
			return;
		}
		authState = newState;
		AuthDetails authDetails = new AuthDetails(token, ctgid, saasToken);
		new AuthStateNotifier(authState, authDetails).schedule();
	}

	/**
	 * Write errors are only logged; the caller still updates the field, so memory and file can
	 * differ until the next reload.
	 */
	private void storeToken(String token) {
		try {
			FileUtil.alterProperty(SHARED_PROPERTIES_FILE, PROP_AUTH_TOKEN, token);
		} catch (IOException e) {
			participant.getLogger().log("Could not save auth token: " + e.getMessage(), e);
		}
	}

	/**
	 * The keys are written one after the other; if the first write throws, the second is skipped.
	 */
	private void storeSaasClientInfo(String ctgid, String saasToken) {
		try {
			FileUtil.alterProperty(SHARED_PROPERTIES_FILE, PROP_CTGID, ctgid);
			FileUtil.alterProperty(SHARED_PROPERTIES_FILE, PROP_SAAS_TOKEN, saasToken);
		} catch (IOException e) {
			participant.getLogger().log("Could not save ctgid: " + e.getMessage(), e);
		}
	}

	/**
	 * Token and SaaS values are read in separate try blocks, so a read error clears only its own
	 * group; an empty result becomes null.
	 */
	private void loadAuthDetails() {
		try {
			setToken(FileUtil.readProperty(SHARED_PROPERTIES_FILE, PROP_AUTH_TOKEN).orElse(null));
		} catch (IOException e) {
			setToken(null);
		}
		try {
			String ctgid = FileUtil.readProperty(SHARED_PROPERTIES_FILE, PROP_CTGID).orElse(null);
			String saasToken = FileUtil.readProperty(SHARED_PROPERTIES_FILE, PROP_SAAS_TOKEN).orElse(null);
			setSaasClientInfo(ctgid, saasToken);
		} catch (IOException e) {
			setSaasClientInfo(null, null);
		}
		refreshAuthState();
	}

	/**
	 * Each group is persisted before its fields are set, then one refresh follows, so listeners
	 * get a single notification covering all three values.
	 */
	private void updateAuthDetails(String token, String ctgid, String saasToken) {
		storeToken(token);
		setToken(token);
		storeSaasClientInfo(ctgid, saasToken);
		setSaasClientInfo(ctgid, saasToken);
		refreshAuthState();
	}
	
	/**
	 * The null check means repeated calls start at most one watcher; as a daemon thread it does
	 * not keep the JVM alive.
	 */
	private void registerAuthFileListener() {
		if (authFileListenerThread == null) {
			authFileListenerThread = new Thread("Auth-Listener") {
				@Override
				public void run() {
					File authFile = new File(SHARED_PROPERTIES_FILE);
					String authFileName = authFile.getName();
					File settingsDir = authFile.getParentFile();
					// The directory must exist before a watch can be registered on it.
					if (!settingsDir.exists())
						settingsDir.mkdirs();
					try {
						WatchService watchService = FileSystems.getDefault().newWatchService();
						settingsDir.toPath().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY,
								StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
						WatchKey key;
						// take blocks until a key is signalled and never returns null, so the loop
						// ends only through an exception, such as interruption, which is logged.
						while ((key = watchService.take()) != null) {
							for (WatchEvent<?> event : key.pollEvents()) {
								// Events cover the whole directory, so they are filtered by the
								// settings file's name.
								if (authFileName.equals(event.context().toString())) {
									if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY
											|| event.kind() == StandardWatchEventKinds.ENTRY_CREATE
											|| event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
										authFileNotifier.trigger();
									}
								}
							}
							// reset re-arms the key; without it no further events would arrive for
							// the directory.
							key.reset();
						}
					} catch (Exception e) {
						participant.getLogger().log(e);
					}
				}
			};
			authFileListenerThread.setDaemon(true);
			authFileListenerThread.start();
		}
	}
	
	/**
	 * Treats the token as three dot-separated parts and base64url-decodes the middle one, e.g. p
	 * in h.p.s, into JSON whose data field is itself a JSON string holding a user object with
	 * optional id, name and email. A token with fewer than two dots gives null, and any decode or
	 * shape error is logged and gives null.
	 */
	private UserInfo getUserInfoFromToken(String token) {
		if (token == null) {
			return null;
		}

		try {
			Gson gson = JsonUtil.createGson();
			int firstDot = token.indexOf('.');
			if (firstDot < 0) {
				return null;
			}
			int secondDot = token.indexOf('.', firstDot + 1);
			if (secondDot < 0) {
				return null;
			}
			String payload = token.substring(firstDot + 1, secondDot);
			String txt = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
			JsonObject obj = gson.fromJson(txt, JsonObject.class);
			obj = gson.fromJson(obj.get("data").getAsString(), JsonObject.class);
			JsonObject user = obj.get("user").getAsJsonObject();
			String id = user.has("id") ? user.get("id").getAsString() : null;
			String name = user.has("name") ? user.get("name").getAsString() : null;
			String email = user.has("email") ? user.get("email").getAsString() : null;
			return new UserInfo(id, name, email);
		} catch (Exception e) {
			participant.getLogger().log(e);
			return null;
		}
	}
}
