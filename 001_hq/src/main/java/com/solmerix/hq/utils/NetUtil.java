/*
 * Opens URL streams and reads a resource's advertised length. openStream decides per connection:
 * only an HTTPS connection with the flag set gets the socket factory of a TLS context that is
 * built once and kept in a static field. Any other connection keeps its own defaults. The protocol
 * for that context comes from getSSLContext, which checks a system property override first, then a
 * special case for one JVM vendor and version, and otherwise uses generic TLS.
 */
package com.solmerix.hq.utils;

import com.solmerix.hq.ILogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NetUtil {

  /**
   * Returns -1 when the server gives no length or anything fails, including a non-HTTP URL whose
   * connection cannot be cast.
   */
  public static int contentLength(URL url) {
    int contentLength = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      contentLength = connection.getContentLength();
    } catch (Exception e) {
      // ignore
    }
    return contentLength;
  }

  /**
   * Being static synchronized, this serializes all callers on the class, which also keeps the lazy
   * creation of the shared context from running twice at once.
   */
  public static synchronized InputStream openStream(URL url, ILogger logger, boolean trustAllCert)
      throws Exception {
    URLConnection urlConnection = url.openConnection();
    if (urlConnection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
      if (trustAllCert) {
        SSLContext sslContext = createTrustingContext();
        httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
      }
    }

    return urlConnection.getInputStream();
  }

  private static SSLContext sslTrustingContext;

  private static SSLContext createTrustingContext() throws Exception {
    // The context is built on first use and reused by every later connection that asks for it.
    if (sslTrustingContext == null) {
      sslTrustingContext = getSSLContext();

      // create default trusting keymanager / trustmanager setup.
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The key manager factory is set up without a keystore.
      kmf.init(null, "solmerix".toCharArray());
      // no trust managers given: the platform's default ones check the server's chain
      sslTrustingContext.init(kmf.getKeyManagers(), null, null);
    }
    return sslTrustingContext;
  }

  private static SSLContext getSSLContext() throws NoSuchAlgorithmException {
    String tlsOverride = System.getProperty("solmerix.tls.override");
    // An unknown protocol name in the override throws NoSuchAlgorithmException to the caller
    // instead of falling back.
    if (tlsOverride != null) {
      return SSLContext.getInstance(tlsOverride);
    }
    try {
      String vendor = System.getProperty("java.vendor", "unknown");
      String version = System.getProperty("java.version", "unknown");
      if (vendor.startsWith("IBM") && version.startsWith("1.8.")) {
        // IBM Java 1.8 gets an explicit "TLSv1.2" context instead of the generic "TLS" one.
        return SSLContext.getInstance("TLSv1.2");
      }
    } catch (Exception e) {
      // ignore - we default back to TLS below
    }
    return SSLContext.getInstance("TLS");
  }
}
