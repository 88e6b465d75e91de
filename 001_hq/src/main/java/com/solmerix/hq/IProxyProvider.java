/*
 * Looks up the network proxy, if any, to use for a given URL.
 */
package com.solmerix.hq;

import java.net.Proxy;
import java.util.Optional;

public interface IProxyProvider {

    Optional<Proxy> detectProxy(String url);
}
