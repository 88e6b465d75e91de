/*
 * Reads the backend URL from the "onpremises-url" property of the installed client feature in the
 * running p2 profile. getBackendURL reads it once and caches the result in a static field.
 * readBackendURL queries the SELF profile for the feature group, picks the highest matching
 * installable unit, and returns that unit's property. It returns empty, logging an error, when the
 * profile, the feature or the property is missing or any exception is thrown.
 */
package com.solmerix.hq.eclipse.core.util;

import static com.solmerix.hq.eclipse.CodeInsightsCore.getService;
import static com.solmerix.hq.eclipse.CodeInsightsCore.log;

import com.solmerix.hq.InsightsProperties;

import java.util.Comparator;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class BackendURLUtil {

    private static final String FEATURE_URI = "com.solmerix.hq.eclipse.client.feature.feature.group";
    private static final String ONPREMISES_URL_KEY = "onpremises-url";

    /**
     * Null means not yet read. After the first read it holds either a value or Optional.empty(),
     * so a failed lookup is cached too and is not retried.
     */
    private static Optional<String> backendURL;

    public static Optional<String> getBackendURL() {
        if (backendURL == null) {
            backendURL = readBackendURL();
        }

        return backendURL;
    }

    private static Optional<String> readBackendURL() {
        try {
            IProvisioningAgent agent = (IProvisioningAgent) getService(IProvisioningAgent.SERVICE_NAME);
            IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
            IProfile profile = registry.getProfile(IProfileRegistry.SELF);
            if (profile == null) {
                log("Unable to find p2 Profile to confirm SolmeRix HQ backend URL", IStatus.ERROR);

                return Optional.empty();
            }
            IQueryResult<IInstallableUnit> query = profile
                    .query(QueryUtil.createIUQuery(FEATURE_URI), new NullProgressMonitor());
            if (query != null && !query.isEmpty()) {
                // Newest installable unit first
                SortedSet<IInstallableUnit> units = new TreeSet<>(new Comparator<IInstallableUnit>() {

                    @Override
                    public int compare(IInstallableUnit o1, IInstallableUnit o2) {
                        // Reverses the units' natural order so that units.first() returns the
                        // highest unit. Units that compare equal collapse into one entry of the
                        // TreeSet.
                        return o2.compareTo(o1);
                    }

                });
                units.addAll(query.toSet());
                IInstallableUnit unit = units.first();
                String property = unit.getProperty(ONPREMISES_URL_KEY);
                // A null, empty or literal "none" value counts as missing, so the method falls
                // through to the final empty result.
                if (property == null || property.length() == 0 || "none".equals(property)) {
                    log("Missing '" + ONPREMISES_URL_KEY
                            + "' in p2 UI metadata, unable to confirm SolmeRix HQ backend URL", IStatus.ERROR);
                } else {
                    return Optional.of(property);
                }
            } else {
                // In daemon dev mode a missing feature is expected, so no error is logged, but the
                // result is still empty.
                if (!InsightsProperties.isDaemonDevMode()) {
                    log("Missing corresponding p2 IU feature, unable to confirm SolmeRix HQ backend URL",
                            IStatus.ERROR);
                }
            }
        } catch (Exception e) {
            // Any failure in the service lookups, the profile query or the property read ends here
            // and yields Optional.empty().
            log("Unexpected error retrieving details from p2, unable to confirm SolmeRix HQ backend URL",
                    IStatus.ERROR, e);
        }
        return Optional.empty();
    }

}
