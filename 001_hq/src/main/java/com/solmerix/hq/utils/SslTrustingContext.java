package com.solmerix.hq.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SslTrustingContext {
  /**
   * Built once when the class loads. If building throws, it stays null and getTrustingContext
   * returns null.
   */
  private static SSLContext sslContext;
  static {
    try {
      sslContext = createTrustingContext();
    } catch (Exception e) {
    }
  }
  /**
   * Every caller gets the same shared instance.
   */
  public static SSLContext getTrustingContext() {
    return sslContext;
  }
  private static SSLContext createTrustingContext() throws Exception {
    SSLContext ctx = getSSLContext();
    // create default trusting keymanager / trustmanager setup.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
        .getDefaultAlgorithm());
    kmf.init(null, "solmerix".toCharArray());
    // no trust managers given: the platform's default ones check the server's chain
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }
  private static SSLContext getSSLContext() throws NoSuchAlgorithmException {
    // Same protocol choice as NetUtil: the override property first, then TLSv1.2 for IBM Java 1.8,
    // otherwise TLS.
    String tlsOverride = System.getProperty("solmerix.tls.override");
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
