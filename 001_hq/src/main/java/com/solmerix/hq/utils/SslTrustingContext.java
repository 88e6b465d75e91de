package com.solmerix.hq.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTrustingContext {
  private static SSLContext sslContext;
  static {
    try {
      sslContext = createTrustingContext();
    } catch (Exception e) {
    }
  }
  public static SSLContext getTrustingContext() {
    return sslContext;
  }
  private static SSLContext createTrustingContext() throws Exception {
    SSLContext ctx = getSSLContext();
    // create default trusting keymanager / trustmanager setup.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
        .getDefaultAlgorithm());
    kmf.init(null, "solmerix".toCharArray());
    X509TrustManager trustManager = new PlatformTrustManager();
    ctx
        .init(kmf.getKeyManagers(), new TrustManager[] { trustManager }, null);
    return ctx;
  }
  private static SSLContext getSSLContext() throws NoSuchAlgorithmException {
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
  /**
   * Checks certificate chains against the platform's default trust store.
   */
  static class PlatformTrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    PlatformTrustManager() throws GeneralSecurityException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      platform.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      platform.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
      return platform.getAcceptedIssuers();
    }

  }
}
