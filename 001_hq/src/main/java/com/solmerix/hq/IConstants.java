/*
 * Shared constants for locating, installing, downloading and connecting to a local daemon process,
 * with all of its paths resolved under the insights root.
 */
package com.solmerix.hq;

import java.nio.file.Path;

public interface IConstants {

    static final String PROP_BASE_URL = "solmerix.hq.backend.url";

    /**
     * Evaluated once when this interface is initialized, so a root folder configured afterwards is
     * not picked up by any of these paths.
     */
    static final Path DAEMON_ROOT = InsightsProperties.getInsightsRoot().resolve("daemon");
    static final Path WIN_INSTALL_LOCATION = DAEMON_ROOT.resolve("solmerix-daemon");
    static final Path LINUX_INSTALL_LOCATION = DAEMON_ROOT.resolve("solmerix-daemon");
    static final Path MAC_INSTALL_LOCATION = DAEMON_ROOT.resolve("SolmeRix-Daemon.app");
    static final Path RUNTIME_FILE_PATH = DAEMON_ROOT.resolve(".runtime");

    static final String RUNTIME_PROP_PID = "pid";
    static final String RUNTIME_PROP_PORT = "port";
    static final String RUNTIME_PROP_SECURED = "secured";

    static final String MAC_INSTALL_ECLIPSE_DIR = "Contents/Eclipse";
    static final String WIN_EXECUTABLE_NAME = "solmerix-daemon.exe";
    static final String LINUX_EXECUTABLE_NAME = "solmerix-daemon";
    static final String INSTALL_TMP_NAME_PATTERN = "solmerix-daemon.{0}";
    static final String INSTALL_LOCK = ".lock";
    static final String VERSION_FILE = "version";
    static final String DAEMON_NAME = "solmerix-daemon";

    /**
     * The {0} marker is a positional placeholder for the local port the caller fills in.
     */
    static final String DAEMON_WSS_URI_PATTERN = "wss://localhost.pairhub.example:{0}";
    static final String DAEMON_WS_URI_PATTERN = "ws://localhost:{0}";

    /**
     * {0} and {1} are positional placeholders filled in by the caller before the suffix is
     * appended to a base URL.
     */
    static final String DOWNLOAD_DAEMON_URL_SUFFIX_PATTERN = "/daemon/solmerix-daemon-{0}.{1}";
    static final String DOWNLOAD_METADATA_URL_SUFFIX = "/daemon/metadata.json";

    static final int AUXILIARY_CLIENT_CLOSE_CODE = 3001;
}
