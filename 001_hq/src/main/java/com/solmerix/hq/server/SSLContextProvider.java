/*
 * Loads a PKCS12 key store from the classpath next to this class and turns it into a server-side
 * TLS context whose key managers offer that store's key.
 */
package com.solmerix.hq.server;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds the TLS context of the local servers from the self-signed localhost key store shipped
 * beside this class.
 */
public class SSLContextProvider {

	private static final String KEY_STORE = "localhost.p12";
	private static final char[] KEY_STORE_PASSWORD = "solmerix".toCharArray();

	private SSLContextProvider() {}

	public static SSLContext buildSSLContext() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = SSLContextProvider.class.getResourceAsStream(KEY_STORE)) {
			if (in == null) {
				throw new IOException("Key store " + KEY_STORE + " not found");
			}
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// One char array unlocks both the store and its key, so the key must be protected by the
		// same password as the store.
		keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null for the trust managers and the random source leaves both to the provider's
		// defaults.
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}
}
