/*
 * Tracks the platform IProxyService through an OSGi ServiceTracker and resolves which proxy
 * applies to a given URL. startTracking must run before detectProxyFor, because detectProxyFor
 * reads the tracker without a null check. The tracker's customizer keeps a single change listener
 * attached to whichever service is current and moves it whenever that service is added, modified
 * or removed. stopTracking closes the tracker.
 */
package com.solmerix.hq.eclipse.core.util;

import static com.solmerix.hq.eclipse.CodeInsightsCore.debug;
import static com.solmerix.hq.eclipse.CodeInsightsCore.log;

import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.ProxySettings.ProxyType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ProxyUtil {

    private static ServiceTracker<IProxyService, IProxyService> proxyTracker;

    public static void startTracking(Bundle bundle, final BundleContext context) {
        // The tracker uses the bundle's own context, while the context parameter is the one used
        // to get and release service instances.
        proxyTracker = new ServiceTracker<IProxyService, IProxyService>(bundle.getBundleContext(),
                IProxyService.class.getName(), new ServiceTrackerCustomizer<IProxyService, IProxyService>() {

                    // Holds the service the listener is currently attached to. The listener reads
                    // this field when a change event arrives.
                    IProxyService oldService = null;
                    IProxyChangeListener listener = new IProxyChangeListener() {

                        @Override
                        public void proxyInfoChanged(IProxyChangeEvent event) {
                            processProxyData(oldService);
                        }

                    };

                    @Override
                    public IProxyService addingService(ServiceReference<IProxyService> reference) {
                        IProxyService service = context.getService(reference);
                        subscribeToProxyChange(service);
                        return service;
                    }

                    @Override
                    public void modifiedService(ServiceReference<IProxyService> reference, IProxyService service) {
                        subscribeToProxyChange(service);
                    }

                    @Override
                    public void removedService(ServiceReference<IProxyService> reference, IProxyService service) {
                        // Passing null detaches the listener and clears oldService before the
                        // service reference is released.
                        subscribeToProxyChange(null);
                        context.ungetService(reference);
                    }

                    // Detaching from the previous service first keeps the listener on at most one
                    // service. A new service's data is processed immediately, and not only on its
                    // next change.
                    private void subscribeToProxyChange(IProxyService service) {
                        if (oldService != null) {
                            oldService.removeProxyChangeListener(listener);
                        }
                        if (service != null) {
                            service.addProxyChangeListener(listener);
                            processProxyData(service);
                        }
                        oldService = service;
                    }

                    // Sorts the service's state into three cases: null when system proxies are
                    // used, the manual entries when proxies are enabled, and an empty list
                    // otherwise.
                    final void processProxyData(IProxyService service) {
                        List<IProxyData> proxyData;
                        if (service.isSystemProxiesEnabled()) {
                            proxyData = null;
                        } else if (service.isProxiesEnabled()) {
                            proxyData = Arrays.asList(service.getProxyData());
                        } else {
                            proxyData = Collections.emptyList();
                        }
                    }

                });
        // Opening the tracker also calls addingService for a service that is already registered.
        proxyTracker.open();
    }

    public static void stopTracking() {
        // Does nothing when startTracking never ran.
        if (proxyTracker != null) {
            proxyTracker.close();
        }
    }

    public static Optional<ProxySettings> detectProxyFor(String url) {
        debug("[DAEMON HANDLER]: Detecting proxy for " + url + " ...");
        // getService returns null when no proxy service is currently tracked.
        IProxyService proxyService = proxyTracker.getService();
        if (proxyService == null) {
            debug("[DAEMON HANDLER]: No proxy detected for " + url);
            return Optional.empty();
        }
        if (!proxyService.isProxiesEnabled()) {
            debug("[DAEMON HANDLER]: No proxy detected for " + url);
            return Optional.empty();
        }
        try {
            URI uri = new URI(url);
            IProxyData[] proxyData = proxyService.select(uri);
            if (proxyData != null && proxyData.length != 0) {
                // Prefer HTTPS, then HTTP, otherwise take the first entry as SOCKS
                IProxyData preferredProxy = null;
                IProxyData fallbackProxy = null;
                // The loop stops at the first HTTPS entry and remembers the last HTTP entry seen.
                // For example, [SOCKS, HTTP, HTTPS] gives https and [SOCKS, HTTP] gives http.
                // [SOCKS] gives socks, using entry 0.
                for (IProxyData proxy : proxyData) {
                    if ("HTTPS".equals(proxy.getType())) {
                        preferredProxy = proxy;
                        break;
                    } else if ("HTTP".equals(proxy.getType())) {
                        fallbackProxy = proxy;
                    }
                }
                ProxyType proxyType;
                IProxyData selectedProxy;
                if (preferredProxy != null) {
                    proxyType = ProxyType.https;
                    selectedProxy = preferredProxy;
                } else if (fallbackProxy != null) {
                    proxyType = ProxyType.http;
                    selectedProxy = fallbackProxy;
                } else {
                    // When no entry is HTTP or HTTPS, the first entry is reported as SOCKS,
                    // whatever its actual type.
                    proxyType = ProxyType.socks;
                    selectedProxy = proxyData[0];
                }
                String host = selectedProxy.getHost();
                int port = selectedProxy.getPort();
                String username = selectedProxy.getUserId();
                String password = selectedProxy.getPassword();
                debug("[DAEMON HANDLER]: Detected proxy: " + proxyType + "://" + host + ":" + port);
                // The credentials are passed exactly as the entry reports them. The debug line
                // above leaves them out.
                return Optional.of(new ProxySettings(proxyType, host, port, username, password));
            } else {
                return Optional.empty();
            }
        } catch (URISyntaxException e) {
            // A malformed URL is logged and reported as no proxy instead of propagating the
            // exception.
            log("[DAEMON HANDLER]: Failed to detect proxy for " + url, e);
            debug("[DAEMON HANDLER]: No proxy detected for " + url);
            return Optional.empty();
        }
    }

}
