/*
 * Turns stored proxy settings into a java.net.Proxy at the settings' host and port; the http type
 * maps to an HTTP proxy and any other type to SOCKS.
 */
package com.solmerix.hq.utils;

import com.solmerix.hq.model.ProxySettings;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyUtil {
  public static Proxy fromProxySettings(ProxySettings proxySettings) {
    Proxy.Type type = proxySettings.proxyType == ProxySettings.ProxyType.http ? 
        Proxy.Type.HTTP : Proxy.Type.SOCKS;
    return new Proxy(type,
        new InetSocketAddress(proxySettings.host, proxySettings.port));
  }
}
