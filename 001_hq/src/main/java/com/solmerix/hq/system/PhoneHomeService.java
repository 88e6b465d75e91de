/*
 * Polls a home server's system-mode endpoint and hands each outcome, as a PhoneHomeResult, to each
 * subscribed handler. startup records the home URL, deployment type and proxy provider and
 * schedules the job, and authStateChanged schedules it again when the auth details change. Each
 * run builds the request URL, sends a GET carrying the current auth details as headers, reads the
 * ctgid and auth-token cookies from the response and parses the JSON body on HTTP 200. Failures
 * never escape a run; they become results with code 500. The job then reschedules itself until
 * dispose cancels it.
 */
package com.solmerix.hq.system;

import com.solmerix.hq.IAuthListener;
import com.solmerix.hq.IPhoneHomeResultHandler;
import com.solmerix.hq.IProxyProvider;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DeploymentType;
import com.solmerix.hq.model.SystemModeDto;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Periodically queries the home server for the system mode and publishes the result
 * to the subscribed handlers.
 */
public enum PhoneHomeService implements IAuthListener {

	/**
	 * Single shared instance, so its job, handlers and auth state are process-wide.
	 */
	INSTANCE;
	
	
	/**
	 * Outcome of one call: the parsed mode only on HTTP 200, cookie values when the response
	 * carried them, and the status code, with 500 standing for any local failure.
	 */
	public static class PhoneHomeResult {
		private final SystemModeDto systemMode;
		private final String ctgid;
		private final String token;
		private final int code;

		public PhoneHomeResult(SystemModeDto systemMode, String token, String ctgid, int code) {
			this.systemMode = systemMode;
			this.token = token;
			this.ctgid = ctgid;
			this.code = code;
		}

		public SystemModeDto getSystemMode() {
			return systemMode;
		}

		public String getCtgid() {
			return ctgid;
		}

		public String getToken() {
			return token;
		}

		public int getCode() {
			return code;
		}

		public boolean isSuccess() {
			return code == HttpURLConnection.HTTP_OK;
		}

		public boolean isUnauthorized() {
			return code == HttpURLConnection.HTTP_UNAUTHORIZED;
		}
	}
	

	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long FETCH_INTERVAL = 5L * 60L * 1000L;
	private static final String BEARER_PREFIX = "Bearer ";
	private static final String AUTHORIZATION_HEADER = "Authorization";

	private static final String SAAS_ADMIN_PATH_PREFIX = "/saas-admin";
	private static final String GET_SYSTEM_MODE_PATH = "/api/v1/system/mode";
	private static final String SET_COOKIE = "Set-Cookie";
	private static final String CTGID_KEY = "ctgid";
	private static final String TOKEN_KEY = "insights-auth";
	
	private String homeUrl;
	private final PhoneHomeJob job;
	private IProxyProvider proxyProvider;
	private AuthDetails authDetails;
	private DeploymentType deploymentType;
	
	/**
	 * Synchronized so subscribing while a run publishes cannot corrupt the list; its forEach holds
	 * the list's lock for the whole pass.
	 */
	private final List<IPhoneHomeResultHandler> resultHandlers = Collections.synchronizedList(new ArrayList<>());

	private PhoneHomeService() {
		this.job = new PhoneHomeJob();
	}
	
	/**
	 * Proxy provider and deployment type are replaced on every call, and each call schedules a
	 * run; callHome returns only 500 until both the URL and the type are set.
	 */
	public synchronized void startup(String homeUrl, DeploymentType type, IProxyProvider proxyProvider) {
		this.proxyProvider = proxyProvider;
		this.deploymentType = type;
		// the first home URL received is kept
		if (this.homeUrl == null) {
			this.homeUrl = homeUrl;
		}
		if (job == null) {
			return;
		}
		job.schedule();
	}
	
	public void subscribe(IPhoneHomeResultHandler handler) {
		resultHandlers.add(handler);
	}
	
	public void dispose() {
		if (job != null) {
			job.cancel();
		}
	}

	@Override
	public void authStateChanged(AuthResult authResult, AuthDetails authDetails) {
		boolean authDetailsChanged = !Objects.equals(this.authDetails, authDetails);
		this.authDetails = authDetails;
		if (authDetailsChanged)
		{
			job.schedule();
		}
	}
	
	private void publishResult(PhoneHomeResult result) {
		resultHandlers.forEach(consumer -> consumer.handleResult(result));
	}
	
	/**
	 * Sends no request while either the home URL or the deployment type is missing.
	 */
	private PhoneHomeResult callHome() {
		
		if (homeUrl == null || deploymentType == null) {
			return new PhoneHomeResult(null, null, null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} 
		
		PhoneHomeResult result;
		
		try { 
			
			// For a home URL H, SAAS gives H/saas-admin/api/v1/system/mode and ON_PREMISES gives
			// H/api/v1/system/mode.
			String systemModeUrl = homeUrl;
			if (deploymentType == DeploymentType.SAAS) {
				systemModeUrl += SAAS_ADMIN_PATH_PREFIX;
			}
			systemModeUrl += GET_SYSTEM_MODE_PATH;
			
			HttpURLConnection connection = createGetRequestConnection(systemModeUrl);
			// Cookies are read before the status is checked, so non-200 results still carry them.
			String ctgid = getCookieFromHeader(CTGID_KEY, connection);
			String token = getCookieFromHeader(TOKEN_KEY, connection);
			
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				final SystemModeDto systemMode = readResponse(connection, SystemModeDto.class);
				result = new PhoneHomeResult(systemMode, token, ctgid, code);
			} else {
				result = new PhoneHomeResult(null, token, ctgid, code);
			}
			
		} catch (Exception e) {
			String message = e.getMessage();
			if ("Connection refused".equals(message)) {
				result = new PhoneHomeResult(null, null, null, HttpURLConnection.HTTP_INTERNAL_ERROR);
			} else {
				result = new PhoneHomeResult(null, null, null, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		return result;
	}
	
	/**
	 * Reads the whole body as UTF-8 text, then maps it to the given type with the project's Gson
	 * setup.
	 */
	private <T> T readResponse(HttpURLConnection connection, Class<T> typeOf) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			String responseBody = readAllLines(reader);
			return JsonUtil.createGson().fromJson(responseBody, typeOf);
		}
	}
	
	/**
	 * Returns the value of the first Set-Cookie header whose text begins with key=, or null when
	 * there are no headers or no such cookie.
	 */
	private String getCookieFromHeader(String key, HttpURLConnection connection) {
		Map<String, List<String>> headerFields = connection.getHeaderFields();
		if (headerFields == null || headerFields.isEmpty()) {
			return null;
		}
		
		List<String> setCookieFields = headerFields.get(SET_COOKIE);
		if (setCookieFields == null) {
			return null;
		}
		
		for (String setCookie : setCookieFields) {
			if (setCookie.startsWith(key + "=")) {
				List<HttpCookie> cookies = HttpCookie.parse(setCookie);
				return cookies.get(0).getValue();
			}
		}
		return null;
	}
	
	/**
	 * A line separator follows every line, the last included; Gson skips that trailing whitespace.
	 */
	private String readAllLines(BufferedReader reader) throws IOException {
		StringBuilder content = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			content.append(line).append(System.lineSeparator());
		}
		return content.toString();
	}

	private HttpURLConnection createGetRequestConnection(String requestUrl) throws IOException {
		HttpURLConnection connection = setupGetRequestConnection(requestUrl);
		connection.connect();
		return connection;
	}

	/**
	 * Picks the proxy for the home URL rather than the full request URL, and does not follow
	 * redirects, so a 3xx comes back as a non-200 code.
	 */
	private HttpURLConnection setupGetRequestConnection(String requestUrl) throws IOException {
		URL url = new URL(requestUrl);
		Optional<Proxy> proxy = proxyProvider.detectProxy(homeUrl);
		HttpURLConnection urlConnection;
		if (proxy.isPresent()) {
			urlConnection = (HttpURLConnection) url.openConnection(proxy.get());
		} else {
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod("GET");
		urlConnection.setInstanceFollowRedirects(false);
		urlConnection.setRequestProperty("Content-type", "application/json");
		
		// Each present auth value becomes a header; while authDetails is still null these reads
		// throw, and callHome turns that into a 500 result.
		if (authDetails.ctgid != null) {
			urlConnection.setRequestProperty("ctgid", authDetails.ctgid);
		}
		if (authDetails.saasToken != null) {
			urlConnection.setRequestProperty("ctAuthToken", authDetails.saasToken);
		}
		if (authDetails.token != null) {
			urlConnection.setRequestProperty(AUTHORIZATION_HEADER, BEARER_PREFIX + authDetails.token);
			
		}
		return urlConnection;
	}
	
	/**
	 * Each run stops early if canceled; otherwise it calls home, publishes the result and asks for
	 * another run FETCH_INTERVAL later.
	 */
	private final class PhoneHomeJob extends DeferrableTask {

		@Override
		protected void run() {
			if (isCanceled()) {
				return;
			}
			final PhoneHomeResult result = callHome();
			publishResult(result);
			
			schedule(FETCH_INTERVAL);
		}
		
	}


}
