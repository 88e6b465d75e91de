/*
 * Keeps a local daemon process installed, up to date and connected for one participant, reporting
 * progress to the participant's state tracker on a 0–1000 scale. handle() stores the connect hook
 * and queues run() on a shared single-thread executor; run() starts a watcher on the runtime data
 * file, then handleState() takes a cross-process lock and checkState() classifies the install.
 * manageDaemon() then dispatches on that state: it may download and verify a new build, stop a
 * running daemon over a short-lived websocket client, start the executable, or pass the port
 * straight to the connect hook. Cycles end through success(), failed() or a start timeout, each of
 * which reaches endProcessing() to release the lock and reset the shared flags isProcessing and
 * command. A periodic updater and tool commands re-enter handleState() from other threads.
 */
package com.solmerix.hq.daemon;

import com.solmerix.hq.IConstants;
import com.solmerix.hq.ILogger;
import com.solmerix.hq.IParticipant;
import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.auth.AuthenticationService;
import com.solmerix.hq.daemon.DaemonHandler.IDaemonTool.Command;
import com.solmerix.hq.messages.ConnectRequestMessage;
import com.solmerix.hq.messages.ConnectionResponseMessage;
import com.solmerix.hq.messages.Message;
import com.solmerix.hq.messages.MessageHandler;
import com.solmerix.hq.messages.ShutdownMessage;
import com.solmerix.hq.messages.ShutdownRequestMessage;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.system.SystemSetupService;
import com.solmerix.hq.utils.CallbackByteChannel;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.FileUtil;
import com.solmerix.hq.utils.JsonUtil;
import com.solmerix.hq.utils.NetUtil;
import com.solmerix.hq.utils.Pair;
import com.solmerix.hq.utils.ProcessUtil;
import com.genuitec.gson.Gson;
import com.genuitec.gson.JsonObject;
import com.vdurmont.semver4j.Semver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

@SuppressWarnings("restriction")
public final class DaemonHandler implements Runnable {
    
    /**
     * Period with which DaemonUpdater reschedules itself; the first check also waits one full
     * interval after construction.
     */
    private static final int DAEMON_UPDATE_CHECK_INTERVAL = InsightsProperties.getDaemonUpdateInterval();
    
    /**
     * Used both as the delay before failed() hands the connect hook a null port and as the start
     * timeout given to the state tracker, whose message states 60 seconds.
     */
    private static final int DAEMON_RECOVERY_INTERVAL = 60 * 1000; // 60 sec
    
    /**
     * Retries allowed after a failed launch, and the base of the backoff: start(3) failing
     * schedules start(2) after 1 s, then start(1) after 2 s, then start(0) after 3 s, and a
     * failing start(0) calls failed().
     */
    private static final int START_ATTEMPTS = 3;
    
    private static final Gson gson = JsonUtil.createGson();
    
    /**
     * Static, so all handlers share one worker thread: run() and each manageDaemon runnable
     * execute one at a time in submission order, and the sleeps inside them delay every later
     * task.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    private final IParticipant participant;
    
    private final DaemonTool daemonTool = new DaemonTool();
    
    private final SystemSetupService systemSetupService;
    
    private final AuthenticationService authService;

    /**
     * Receives a (port, secured) pair and completes with an error string, or null when the
     * connection succeeded; a null port with true is sent before the daemon is stopped and after a
     * failure.
     */
    private Function<Pair<String, Boolean>, CompletableFuture<String>> connectHook;
    
    /**
     * Created at most once per handler by registerRuntimeListener().
     */
    private Thread runtimeListenerThread;
    
    /**
     * Guards against overlapping cycles: set at the start of handleState() and cleared only in
     * endProcessing(), so calls in between return without doing anything.
     */
    private volatile boolean isProcessing = false;
    
    /**
     * Set when a broken install triggers a reinstall; stateChecked() clears it once the install
     * verifies, and handleState() fails immediately if the install is still broken while it is
     * set.
     */
    private boolean isRepairRequested =  false;
    
    /**
     * Pending tool command; NONE means none. Set by performCommand() and reset to NONE by
     * endProcessing().
     */
    private Command command = Command.NONE;
    
    /**
     * Non-null only while a cycle holds the lock; install() dereferences it, so it must only run
     * inside a cycle.
     */
    private DaemonLock daemonLock;

    private DaemonRuntimeReader runtimeReader;

    /**
     * Constructor.
     * @param context the context object.
     */
    public DaemonHandler(Object context) {
        // Participant, setup and auth services are all looked up from the same context object.
        this.participant = ParticipantService.INSTANCE.getParticipant(context);
        this.systemSetupService = SystemSetupService.forContext(context);
        this.authService = AuthenticationService.forContext(context);
        // Lets code holding the participant issue restart or reinstall commands through
        // performCommand().
        this.participant.setDaemonTool(daemonTool);
        // The updater starts at construction, independent of whether handle() is ever called.
        new DaemonUpdater().schedule(DAEMON_UPDATE_CHECK_INTERVAL);
        runtimeReader = new DaemonRuntimeReader(participant);
    }
    
    /**
     * Handle the daemon.
     * @param connectHook the daemon connect hook function.
     */
    public void handle(Function<Pair<String, Boolean>, CompletableFuture<String>> connectHook) {
        // Stored before queuing run(), because every later path calls the hook.
        this.connectHook = connectHook;
        executorService.execute(this);
    }
    
    @Override
    public void run() {
        // The watcher is started before the state check so a runtime file written by a daemon
        // launched in this cycle is noticed and connected to.
        registerRuntimeListener();
        handleState();
    }
    
    /**
     * Synchronized, so the whole method, including the lock wait below, excludes endProcessing()
     * and other calls on this handler.
     */
    private synchronized void handleState() {
       
        // A request arriving during a cycle is dropped, not queued.
        if (isProcessing) {
            return;
        }
        
        isProcessing = true;
        
        // Dev mode skips locking, verification and installation; it only connects to a daemon
        // whose runtime data already answers.
        if (InsightsProperties.isDaemonDevMode()) {
            DaemonRuntime runtime = getRuntime();
            if (runtime.port != null) {
                checkConnection(runtime, canConnect -> {
                    if (canConnect) {
                        // Processing ends only once the hook's future completes, regardless of its
                        // error value.
                        connectHook.apply(Pair.makePair(runtime.port, runtime.secured)).thenAccept(res -> endProcessing());
                    }
                });
            }
            return;
        }
        
        // A repair was already tried and the install is still broken; failed(null) posts no
        // tracker message but still schedules the recovery call and ends the cycle.
        if (isBrokenInstall() && isRepairRequested) {
            failed(null); 
            return;
        }
        
        participant.getDaemonStateTracker().start();
        
        // Waits for the cross-process lock, rechecking every 5 s, while still holding this
        // object's monitor.
        DaemonLock lockTry = new DaemonLock();
        while (!lockTry.obtainLock()) {
            track("Waiting for lock...", 0);
            try {Thread.sleep(5 * 1000);} catch (Exception ignored) {}; // recheck lock every 5s
        }
        daemonLock = lockTry;
        // The lock frees itself after 2 minutes unless extended; install() extends it to 2 hours.
        daemonLock.autoReleaseIn(2 * 60 * 1000); // 2 min
        
        // The callback may run later on a websocket thread, because a RUNNING or INVALID answer
        // needs a live connection check.
        checkState(stateHook -> manageDaemon(stateHook));
    }
    
    /**
     * Single exit of a cycle: the lock is released before the reference is cleared, and command is
     * reset so a new tool command can be accepted.
     */
    private synchronized void endProcessing() {
        isProcessing = false;
        if (daemonLock != null) {
            daemonLock.releaseLock();
        }
        daemonLock = null;
        command = Command.NONE;

    }
    
    /**
     * States are tested in priority order: a pending command wins, then a broken install, then a
     * missing one; only an installed, intact daemon with runtime data gets a connection check, so
     * a failed probe yields INVALID and absent data NOT_RUNNING.
     */
    private void checkState(Consumer<DaemonState> stateHook) {
        DaemonRuntime runtime = getRuntime();
            
        if (command != Command.NONE) {
            stateHook.accept(DaemonState.COMMAND_REQUESTED);
        } else if (isBrokenInstall()) {
            stateHook.accept(DaemonState.BROKEN_INSTALL);
        } else if (!isInstalled()) {
            stateHook.accept(DaemonState.NOT_INSTALLED);
        } else if (runtime.exists()) {
            checkConnection(runtime, connected -> {
                if (connected) {
                    stateHook.accept(DaemonState.RUNNING);
                } else {
                    stateHook.accept(DaemonState.INVALID);
                }
            });
        } else {
            stateHook.accept(DaemonState.NOT_RUNNING);
        }
    }
    
    /**
     * Represents the potential daemon states.
     */
    public static enum DaemonState { 
        /**
         * Daemon is not installed.
         */
        NOT_INSTALLED, 
        /**
         * Daemon is running.
         */
        RUNNING, 
        /**
         * Daemon is not running.
         */
        NOT_RUNNING, 
        /**
         * Daemon command.
         */
        COMMAND_REQUESTED,
        /**
         * Daemon is not valid.
         */
        INVALID,
        /**
         * Daemon installation is broken.
         */
        BROKEN_INSTALL
    }
    
    /**
     * Reports whether the daemon at the runtime's port accepts an auxiliary connection.
     */
    private void checkConnection(DaemonRuntime runtime, Consumer<Boolean> connectHook) {
        logger().debug("[DAEMON HANDLER]: Daemon runtime data file exists, checking if daemon is running...");
        
        // Without a port no socket is opened and the answer is false at once.
        if (runtime.port == null) {
            connectHook.accept(false);
            return;
        }
        
        AuxiliaryClient auxiliaryClient = new AuxiliaryClient();
        // The callback fires once: true on accept, false on a refusal, an error or a close; disconnect
        // itself is deferred by 10 s.
        auxiliaryClient.connect(runtime.port, runtime.secured, (connected, errorMessage) -> {
            // Disconnect only schedules a delayed close, so it is safe to request before the
            // answer is passed on.
            auxiliaryClient.disconnect();
            connectHook.accept(connected);
        });
    }
    
    /**
     * Watches the runtime data file and connects whenever its pid, port or secured flag change,
     * which is how a freshly started daemon is picked up.
     */
    private void registerRuntimeListener() {
        if (runtimeListenerThread == null) {
            runtimeListenerThread = new Thread("Daemon-Runtime-Listener") {
                @Override
                public void run() {                    
                    File runtimeFile = IConstants.RUNTIME_FILE_PATH.toFile();
                    // Baseline read once when the thread starts; only data differing from it
                    // triggers a connect.
                    DaemonRuntime currentRuntime = getRuntime();

                    logger().debug("[DAEMON HANDLER]: Listening for daemon runtime file changes...");
                    
                    String runtimeFileName = runtimeFile.getName();
                    File insightsDir = runtimeFile.getParentFile();
                    // The watch service can only register an existing directory, so it is created
                    // first.
                    if (!insightsDir.exists()) {
                        insightsDir.mkdirs();
                    }
                    
                    try {
                        WatchService watchService = FileSystems.getDefault().newWatchService();
                        // The parent directory is watched, not the file itself; events are
                        // filtered by file name below.
                        insightsDir.toPath().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
                        
                        WatchKey key = null;
                        // take() blocks until events arrive; the loop ends only through an
                        // exception, which is logged and ends the thread.
                        while ((key = watchService.take()) != null) {
                            for (WatchEvent<?> event : key.pollEvents()) {
                                if (((event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) || (event.kind() == StandardWatchEventKinds.ENTRY_CREATE)) 
                                        && runtimeFileName.equals(event.context().toString())) {
                                    
                                   DaemonRuntime runtime = getRuntime();
                                   // Half-written or incomplete data (pid or port missing) is
                                   // ignored until a later event.
                                   if (runtime.pid != null && runtime.port != null) {
                                       // Any difference in pid, port or secured counts as a new
                                       // daemon; for example, the same pid on a new port
                                       // reconnects.
                                       if (!(runtime.pid.equals(currentRuntime.pid) && runtime.port.equals(currentRuntime.port)
                                               && runtime.secured == currentRuntime.secured)) {
                                           logger().debug("[DAEMON HANDLER]: Daemon runtime data has changed, port: " + runtime.port + ", PID: " + runtime.pid);
                                           // The baseline moves before connecting, so repeated
                                           // modify events with the same content do not reconnect
                                           // again.
                                           currentRuntime = runtime;
                                           // The connect result closes the current cycle through
                                           // success() or failed().
                                           connectHook.apply(Pair.makePair(runtime.port, runtime.secured)).thenAccept(error -> {
                                               if (error == null) {
                                                   success();
                                               } else {
                                                   failed("Could not connect to daemon on port " + runtime.port + ": " + error);
                                               }
                                           });
                                       }
                                   }
                               }
                           }
                            // Without reset the key is not re-queued and no further events for the
                            // directory would arrive.
                            key.reset();
                       }
                    } catch(Exception e) {
                        logger().log(e);
                    }
                }
            };
           
            // A daemon thread, so the blocked watcher never keeps the JVM alive.
            runtimeListenerThread.setDaemon(true);
            runtimeListenerThread.start();
        }
    }
    
    /**
     * Runs the state's action on the executor, after the currently running task finishes.
     */
    private void manageDaemon(DaemonState state) {
        Runnable daemonMgmtRunnable = () -> {
            
            track("Checking daemon state...", 0);
                
            // Every path that ends with endHook goes through stateChecked(): null starts the
            // daemon, any text fails the cycle.
            Consumer<String> endHook = error -> stateChecked(error);
            
            try {
                switch (state) {
                case NOT_INSTALLED:
                    track("Daemon is not installed...", 50);
                    install(endHook);
                    break;
                case RUNNING:
                    DaemonRuntime runtime = getRuntime();
                    // The version check fetches metadata over the network on each call.
                    if (isNewVersionAvailable()) {
                        track("New version found...", 100);
                        AuxiliaryClient auxiliaryClient = new AuxiliaryClient();
                        // The callback runs whether or not the connection succeeded; the shutdown
                        // is forced either way.
                        auxiliaryClient.connect(runtime.port, runtime.secured, (connected, errorMessage) -> {
                            track("Stopping old daemon...", 120);
                            // The consumer is detached before the old daemon is stopped.
                            connectHook.apply(Pair.makePair(null, true));
                            // The handler runs after the daemon's pre-shutdown reply or after the
                            // 10 s guard, whichever comes first, and only after matching processes
                            // have been killed.
                            auxiliaryClient.forceDaemonShutdown(() -> {
                                auxiliaryClient.disconnect();
                                // Pause after the kill before install() replaces the files.
                                try {Thread.sleep(5000);} catch (InterruptedException ignored) {}
                                track("Updating daemon...", 140);
                                install(endHook);
                            }, 10000);
                        });
                    } else {
                        // No update needed: the cycle ends through the connect result alone,
                        // without start().
                        track("Connecting to daemon...", 900);
                        connectHook.apply(Pair.makePair(runtime.port, runtime.secured)).thenAccept(error -> {
                            if (error == null) {
                                success();
                            } else {
                                failed("Could not connect to daemon on port " + runtime.port + ": " + error);
                            }
                        });
                    }
                    break;
                case NOT_RUNNING:
                    if (isNewVersionAvailable()) {
                        track("Updating daemon...", 100);
                        install(endHook);
                    } else {
                        track("Daemon is not running...", 100);
                        // Null makes stateChecked() launch the installed daemon.
                        endHook.accept(null);
                    }
                    break;
                case COMMAND_REQUESTED:
                    track(command == Command.REINSTALL ? "Re-installing daemon..." 
                            : "Restarting daemon...", 100);
                    AuxiliaryClient auxiliaryClient = new AuxiliaryClient();
                    DaemonRuntime commandRuntime = getRuntime();
                    // A daemon with runtime data is stopped first; otherwise the command proceeds
                    // directly.
                    if (commandRuntime.exists()) {
                        auxiliaryClient.connect(commandRuntime.port, commandRuntime.secured, (connected, errorMessage) -> {
                            auxiliaryClient.forceDaemonShutdown(()-> {
                                track("Shutting down daemon...", 120);
                                connectHook.apply(Pair.makePair(null, true));
                                auxiliaryClient.disconnect();
                                try {Thread.sleep(3000);} catch (InterruptedException ignored) {}
                                // command is still set here because endProcessing() has not run
                                // yet in this cycle.
                                if (command == Command.REINSTALL) {
                                    track("Installing daemon...", 140);
                                    install(endHook);
                                } else {
                                    track("Starting daemon...", 500);
                                    // RESTART and RESTART_DEBUG both restart here; the debug
                                    // arguments stored in daemonTool are consumed by start().
                                    endHook.accept(null);
                                }
                            }, 10000);
                        });
                    } else {
                        if (command == Command.REINSTALL) {
                            track("Installing daemon...", 140);
                            install(endHook);                            
                        } else {
                            track("Starting daemon...", 500);
                            endHook.accept(null);
                        }
                    }
                    break;
                case INVALID:
                    // Runtime data exists but the probe failed, so the daemon is updated if
                    // possible and otherwise started again.
                    if (isNewVersionAvailable()) {
                        track("Updating daemon...", 100);
                        install(endHook);
                    } else {
                        track("Daemon is not active...", 100);
                        logger().log("Daemon is in broken state (runtime file exists but connection could not be achieved). Restarting daemon.");
                        endHook.accept(null);
                    }
                    break;
                case BROKEN_INSTALL:
                    track("Daemon installation is corrupted, re-installing...", 100);
                    // Only the first broken-install cycle reinstalls; the flag stays set until
                    // stateChecked() sees a verified install.
                    if (!isRepairRequested) {
                        isRepairRequested = true;
                        install(endHook);
                    } 
                    break;
                } 
            } catch (Exception e) {
                logger().log(e);
                failed("Low-level error occured preparing the SolmeRix Daemon: " + e.getMessage());
            }
        };
        
        executorService.execute(daemonMgmtRunnable);
    }
    
    /**
     * After a successful install or check this launches the daemon; the cycle then ends when the
     * runtime listener connects or when the tracker times out.
     */
    private void stateChecked(String error) {
        if (error == null) {
            track("Starting daemon...", 950);
            // After a repair install the files are verified again; a still broken install means
            // the executable disappeared after extraction, so starting is pointless.
            if (isRepairRequested) {
                if (isBrokenInstall()) {
                    String message = "Failed to start the SolmeRix Daemon.\n\n"
                            + "It appears the daemon's executable file ("
                            + getExecutablePath().toFile().getName()
                            + ") was been removed by other software on the system, most likely by A/V software. "
                            + "While we make efforts to whitelist and review our executable with different providers, there can still be false positives. "
                            + "Please check your Antivirus software's quarantine area or follow up with your system administrator.";
                    failed(message);
                    return;
                }
                isRepairRequested = false;
            }
            // Three retries on top of this first launch.
            start(START_ATTEMPTS);
            // If no connection succeeds within the recovery interval the tracker reports the
            // message and the cycle ends without a recovery call.
            participant.getDaemonStateTracker().failOnTimeout(DAEMON_RECOVERY_INTERVAL, 
                    "Daemon did not start within 60 seconds. Please check if daemon is running or restart IDE.", () -> {
                        endProcessing();
            });
        } else {
            failed(error);
        }
    }
    
    /**
     * Installed means the OS-specific install directory exists and has at least one entry.
     */
    private boolean isInstalled() {
        File installDir = getInstallPath().toFile();
        if (installDir.exists() && installDir.list().length > 0) {
            return true;
        }
       
        return false;
    }
    
    /**
     * Only an existing, non-empty install is verified, so a missing directory is NOT_INSTALLED
     * rather than broken.
     */
    private boolean isBrokenInstall() {
        if (isInstalled() && !DaemonInstallVerifier.checkInstall(getInstallPath(), getDescriptor())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * True only when updates are not paused, metadata was fetched without error, the local version
     * file is readable and the remote version is strictly newer.
     */
    private boolean isNewVersionAvailable() {
        // check the metadata file, if the version is newer
        if (InsightsProperties.isPauseDaemonUpdates()) {
            track("Daemon updates paused, skipping daemon version check.", 150);
            return false;
        }
        
        Pair<Optional<String>, Optional<String>> latestVersion = getLatestVersion();
        // Any fetch error suppresses the update, so an offline machine keeps its current daemon.
        if (latestVersion.b.isPresent()) {
            return false;
        } else if (latestVersion.a.isPresent()) {
            String currentVersion = getCurrentVersion();
            // An unreadable local version also suppresses the update rather than forcing a
            // reinstall.
            if (currentVersion == null) {
                return false;
            }
            // Semantic comparison: remote 2.1.0 against local 2.0.9 is newer, while equal versions
            // return false.
            if ((new Semver(latestVersion.a.get()).compareTo(new Semver(currentVersion)) > 0)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    private String getCurrentVersion() {
        
        Path versionFilePath;
        // On macOS the version file lives in a subdirectory of the installed bundle; elsewhere it
        // sits in the install directory.
        switch (getDescriptor().getOS()) {
        case DaemonDescriptor.OS_MAC:
            versionFilePath = getInstallPath().resolve(IConstants.MAC_INSTALL_ECLIPSE_DIR).resolve(IConstants.VERSION_FILE); 
            break;
        default: 
            versionFilePath = getInstallPath().resolve(IConstants.VERSION_FILE);
            break;
        }
       
        if (versionFilePath.toFile().exists()) {
            try {
                List<String> lines = Files.readAllLines(versionFilePath);
                Iterator<String> contents = lines.iterator();
                if (!contents.hasNext()) {
                    return null;
                } else {
                    // Only the first line counts, trimmed of surrounding whitespace; an empty file
                    // yields null.
                    return contents.next().trim();
                }
            } catch (IOException e) {
                 logger().log(e);
                 return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Pair a holds the remote version and b the error; Optional.map turns a null field into empty,
     * so a successful fetch has empty b and a failed one empty a.
     */
    private Pair<Optional<String>, Optional<String>> getLatestVersion() {
        Optional<MetaData> md = getMetadata();
        return new Pair<>(md.map(metadata -> {
            return metadata.version;
        }), md.map(metadata -> {
            return metadata.error;
        }));
    }
    
    /**
     * Same shape as getLatestVersion(); a is empty when the metadata has no entry for this file
     * name. Each call fetches the metadata again.
     */
    private Pair<Optional<String>, Optional<String>> getLatestVersionChecksum(String fileName) {
        Optional<MetaData> md = getMetadata();
        return new Pair<>(md.map(metadata -> {
            return metadata.checksums.get(fileName);
        }), md.map(metadata -> {
            return metadata.error;
        }));
    }
    
    /**
     * Never returns empty: every failure becomes a MetaData whose error field carries the reason.
     */
    private Optional<MetaData> getMetadata() {
        try {
            String backendURL = getIntelUrl();
            if (backendURL == null) {
                String message = "Failed to read metadata file, no backend URL specified.";
                MetaData metadata = new MetaData();
                metadata.error = message;
                return Optional.of(metadata);
            }
            return Optional.of(fetchMetadata(backendURL));
        } catch (Throwable e) {
            MetaData metadata = new MetaData();
            // Starts from an empty string so the optional prefix and the message can be appended,
            // e.g. "Unknown host: " followed by the exception text.
            metadata.error = "";
            if (e instanceof UnknownHostException) {
                metadata.error += "Unknown host: ";
            }
            metadata.error += e.getMessage();
            logger().log("Failed to check for updates of HQ daemon: " + metadata.error);
            return Optional.of(metadata);
        }
    }
    
    /**
     * Reads the whole JSON document, takes "version" as the release version and treats every other
     * top-level key as an archive file name mapped to its checksum.
     */
    private MetaData fetchMetadata(String backendURL) throws Exception {
        URL metadataJsonURL = new URL(backendURL + IConstants.DOWNLOAD_METADATA_URL_SUFFIX);
        MetaData result = new MetaData();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(NetUtil.openStream(metadataJsonURL, logger(), true)))) {
            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
                sb.append(System.lineSeparator());
            }
            JsonObject metadataObject = gson.fromJson(sb.toString(), JsonObject.class);
            // A missing "version" key throws here, which getMetadata() converts into an error
            // entry.
            result.version = metadataObject.get("version").getAsString();
            for (String nextKey : metadataObject.keySet()) {
                if ("version".equals(nextKey)) {
                    continue;
                }
                result.checksums.put(nextKey, metadataObject.get(nextKey).getAsString());
            }
        }
        return result;
    }
    
    /**
     * Each supported OS has a fixed install location; any other OS throws, and that exception
     * reaches every caller, including isInstalled().
     */
    private Path getInstallPath() {
        switch (getDescriptor().getOS()) {
        case DaemonDescriptor.OS_WIN:
            return IConstants.WIN_INSTALL_LOCATION;
        case DaemonDescriptor.OS_LINUX:
            return IConstants.LINUX_INSTALL_LOCATION;
        case DaemonDescriptor.OS_MAC:
            return IConstants.MAC_INSTALL_LOCATION;
        default:
            throw new IllegalStateException("Unsupported OS: " + getDescriptor().getOS());
        }
    }
    
    /**
     * On macOS the install path itself, the application bundle, is what gets launched; the other
     * systems use a named executable inside the install directory.
     */
    private Path getExecutablePath() {
        switch (getDescriptor().getOS()) {
        case DaemonDescriptor.OS_WIN:
            return Paths.get(getInstallPath().toString(), IConstants.WIN_EXECUTABLE_NAME);
        case DaemonDescriptor.OS_LINUX:
            return Paths.get(getInstallPath().toString(), IConstants.LINUX_EXECUTABLE_NAME);
        case DaemonDescriptor.OS_MAC:
            return Paths.get(getInstallPath().toString());
        default:
            throw new IllegalStateException("Unsupported OS: " + getDescriptor().getOS());
        }
        
    }
    
    /**
     * Blocks until the reader's future completes; any failure is logged and replaced by a runtime
     * with null pid and port and secured set to true, so a later connection check answers false.
     */
    private DaemonRuntime getRuntime() {
        File runtimeFile = IConstants.RUNTIME_FILE_PATH.toFile();
        try {
            return runtimeReader.read(runtimeFile).get();
        } catch (Exception e) {
            logger().log(e);
            return new DaemonRuntime(null, null, true);
        }
    }
    
    /**
     * Downloads the archive for this OS, checks its SHA-256 against the metadata, extracts it
     * beside the install directory and swaps it in; every outcome is reported once through
     * endHook, null meaning success.
     */
    private void install(Consumer<String> endHook) {
        
        // Extends the lock to 2 hours so download and extraction cannot outlive it.
        daemonLock.autoReleaseIn(2 * 60 * 60 * 1000); // 2h
        
        try { // wrap everything to catch unexpected errors
    
            // The temporary extraction directory is created in the install directory's parent, so
            // the final rename moves within one parent directory.
            Path daemonRootPath = getInstallPath().getParent();
            // Windows gets a zip archive, the other systems a tar.gz.
            boolean isZip = DaemonDescriptor.OS_WIN.equals(getDescriptor().getOS());
            String archiveExt = isZip ? "zip" : "tar.gz";
    
            Path tmpInstallArchive = null;
            try {
                tmpInstallArchive = Files.createTempFile("ct-hq-daemon", MessageFormat.format(IConstants.INSTALL_TMP_NAME_PATTERN, archiveExt));
            } catch (IOException e) {
                logger().log(e);
                track("Could not create daemon install archive...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to archive creation issue: \n" + e.getMessage());
                return;
            }
            
            URL downloadURL = null;
            try {
                String backendURLStr = getIntelUrl();
                // MessageFormat fills the product descriptor into {0} and the archive extension
                // into {1} of the download pattern.
                downloadURL = new URL(MessageFormat.format(backendURLStr 
                        + IConstants.DOWNLOAD_DAEMON_URL_SUFFIX_PATTERN, 
                        getDescriptor().getProductDescriptor(), archiveExt));
            } catch (MalformedURLException e) {
                logger().log(e);
                track("Could not read backend URL...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to URL reading issue: \n" + e.getMessage());
                return;
            }
            
            // The checksum key is the archive's file name from the URL, for example
            // solmerix-daemon-<descriptor>.zip.
            File file = new File(downloadURL.getFile());
            String targetDownload = file.getName();
    
            // Metadata is fetched again, so a change since the version check is picked up here.
            Pair<Optional<String>, Optional<String>> archiveChecksumValue = getLatestVersionChecksum(targetDownload);
    
            if (archiveChecksumValue.b.isPresent()) {
                track("Network issue...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to network issue: \n" + archiveChecksumValue.b.get());
                return;
            }
    
            if (!archiveChecksumValue.a.isPresent()) {
                track("Unable to retrieve checksum...", 900);
                endHook.accept("Unable to retrieve SolmeRix Daemon download as checksum for "
                            + targetDownload + " missing from daemon metadata");
                return;
            }
    
            final String archiveChecksum = archiveChecksumValue.a.get();
            track("Starting download...", 190);
    
            // Download progress spans 200 to 700 on the tracker's scale.
            int downloadStartProgress = 200;
            int downloadEndProgress = 700;
            int downloadProgressRange = downloadEndProgress - downloadStartProgress;
    
            try (FileOutputStream fileOutputStream = new FileOutputStream(tmpInstallArchive.toFile())) {
                ReadableByteChannel rbc = new CallbackByteChannel(
                        Channels.newChannel(NetUtil.openStream(downloadURL, logger(), true)),
                        NetUtil.contentLength(downloadURL), 
                        (channel, progress) -> {
                            // The callback's progress is scaled by 5, so 40 becomes round(40 *
                            // 5.0) = 200 and the tracker shows 400.
                            int downloadProgress = (int)Math.round(progress * (downloadProgressRange / 100.0));
                            participant.getDaemonStateTracker().setProgress(downloadStartProgress + downloadProgress);
                        });
                track("Downloading daemon...", 200);
                // Long.MAX_VALUE lets the transfer run until the source channel ends.
                fileOutputStream.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            } catch (IOException e) {
                logger().log("Error downloading file", e);
                track("Download failure...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to network issue: \n" + e.getMessage());
                return;
            }
    
            track("Verifying checksums...", 700);
    
            // A null checksum after a read error also fails the comparison below.
            final String downloadChecksum = getChecksum(tmpInstallArchive.toFile());
            if (!archiveChecksum.equals(downloadChecksum)) {
                    track("Checksum mismatch...", 900);
                    endHook.accept("Corrupt download retrieving the SolmeRix daemon; expected checksum: "
                            + archiveChecksum + " but got: " + downloadChecksum);
                    return;
            }
    
            track("Extracting daemon...", 750);
    
            // Unzip to a temporary directory first, then move to the destination path.
            File daemonRootPathTmpFile = null;
            try {
                // File.createTempFile gives a unique name inside the install parent, which is then
                // turned into a directory.
                daemonRootPathTmpFile = File.createTempFile(
                        daemonRootPath.getFileName().toString(), null, daemonRootPath.toFile());
            } catch (IOException e) {
                logger().log(e);
                track("Could not create temporary directory for daemon install...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to temporary directory creation issue: \n" + e.getMessage());
                return;
            }
    
            // Create directory since File.createTempFile produces a file
            daemonRootPathTmpFile.delete();
            Path daemonRootPathTmp = daemonRootPathTmpFile.toPath();
            // The path now names an empty directory for extraction.
            daemonRootPathTmp.toFile().mkdirs();
    
            try {
                if (isZip) {
                    FileUtil.unzip(tmpInstallArchive, daemonRootPathTmp);
                } else {
                    FileUtil.untar(tmpInstallArchive, daemonRootPathTmp, true);
                }
            } catch (Exception e) {
                logger().log(e);
                track("Could not extract daemon install...", 900);
                endHook.accept("Unable to install SolmeRix Daemon due to installation extract issue: \n" + e.getMessage());
                return;
            }
    
            // Removes both the extraction directory and the downloaded archive on failure paths
            // after extraction.
            Consumer<Path> cleanupHandler = tmpArchive -> {
                FileUtil.deleteDirectory(daemonRootPathTmp.toFile());
                tmpArchive.toFile().delete();
            };
    
            final File targetDir = getInstallPath().toFile();
            if (targetDir.exists()) {
                // Rename the old install out of the way before removing it;
                // the rename fails if files in it are locked.
                final String targetParentDir = targetDir.getParent();
                final File toRemoveDir = new File(targetParentDir,
                        "to-remove-" + System.currentTimeMillis());
                final boolean isRenamed = targetDir.renameTo(toRemoveDir);
                if (!isRenamed) {
                    final String message = "During installation of the SolmeRix Daemon, an old directory"
                            + " at " + targetDir.getAbsolutePath().toString()
                            + " could not be removed. Please check if you have a file lock open to that directory,"
                            + " or consider restarting your operating system to remove any lingering locks.";
                    endHook.accept(message);
                    cleanupHandler.accept(tmpInstallArchive);
                    return;
                }
    
                track("Removing old daemon......", 800);
                // Deleted only after the rename, so the install path is already free for the new
                // content.
                FileUtil.deleteDirectory(toRemoveDir);
            }
    
            // the daemon in the archive will all be under its own root directory
            // that matches the daemon install path folder
            final Path extractedFolder = daemonRootPathTmp.resolve(getInstallPath().getFileName());
    
            track("Placing daemon...", 850);
    
            // Up to seven rename attempts, with a 5 s sleep after each failed one.
            int renameAttempt = 0;
            do {
                renameAttempt++;
                extractedFolder.toFile().renameTo(getInstallPath().toFile());
                // Success is judged by the extracted folder no longer existing, not by the
                // rename's return value.
                if (!extractedFolder.toFile().exists()) {
                    FileUtil.deleteDirectory(daemonRootPathTmp.toFile());
                    track("Removing installer...", 875);
                    tmpInstallArchive.toFile().delete();
                    track("Daemon installed...", 900);
                    endHook.accept(null);
    
                    return;
                } else {
                    try {Thread.sleep(5000);} catch (Exception ignored) {};
                }
            } while (renameAttempt <= 6);
    
            final String message = "During installation of the SolmeRix Daemon, the newly downloaded content has been locked by "
                    + "external software, most commonly by antivirus software. Despite waiting 30 seconds, these files are still locked "
                    + "which has blocked completion of the daemon installation. Check your antivirus software or contact your system administrator.";
    
            endHook.accept(message);
            cleanupHandler.accept(tmpInstallArchive);

        } catch (Throwable t) { // catch possible developer errors
            endHook.accept("Unexpected error occured during daemon installation: " + t.getMessage());
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex, two characters
     * per byte with zero padding (0x0a becomes "0a"), 64 characters in all; on error it logs,
     * calls failed() and returns null.
     */
    private String getChecksum(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] byteArray = new byte[65536];
                int bytesCount = 0;
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    digest.update(byteArray, 0, bytesCount);
                }
                fis.close();
                byte[] bytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    String hex = Integer.toHexString(0xff & b);
                    if (hex.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
                return sb.toString();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            logger().log(e);
            failed(e.getMessage());
        }
        return null;
    }
    
    /**
     * Launches the daemon in the background with VM arguments and watches the launcher's output;
     * each stderr answer retries with a growing delay until remainingAttempts reaches zero.
     */
    private void start(int remainingAttempts) {
        List<String> customArgs = new ArrayList<String>();
        
        customArgs.add("-vmargs");
        // The custom properties file path is passed quoted as a system property.
        customArgs.add("-Dcodetogether.hq.custom.properties.file=\"" + InsightsProperties.getCustomPropertiesFile() + "\"");
        
        try {
            // The ini file sits beside the executable with the same base name, such as a .exe
            // replaced by .ini; on macOS it lies inside the bundle's Contents/Eclipse directory.
            String baseName = getExecutablePath().getFileName().toString().replace(".exe", "");
            if (getDescriptor().getOS().equals(DaemonDescriptor.OS_MAC)) {
                baseName += "/Contents/Eclipse/solmerix-daemon.ini";
            } else {
                baseName += ".ini";
            }
                    
            // A missing or unreadable ini file is only logged; the launch continues with the
            // arguments gathered so far.
            List<String> lines = Files.readAllLines(getExecutablePath().toFile().toPath().resolveSibling(baseName));
            AtomicBoolean found = new AtomicBoolean(false);
            // Every line after the first -vmargs line is copied verbatim as an argument.
            lines.forEach(line -> {
               if (found.get()) {
                   customArgs.add(line);
               } else if (line.equals("-vmargs")) {
                   found.set(true);
               }
            });
        } catch (Exception e) {
            logger().log(e);
        }
        
        // Restart arguments apply to one launch only and are cleared here, so later starts,
        // including retries, run without them.
        if (daemonTool.daemonRestartArgs != null) {
            for (String vmProp : daemonTool.daemonRestartArgs) {
                if (vmProp != null) {
                    customArgs.add(vmProp);
                }
            }
            daemonTool.daemonRestartArgs = null;
        }
        
        String app = getExecutablePath().toFile().getAbsolutePath();
        File workDir = getExecutablePath().getParent().toFile();
        List<String> cmdArray = new ArrayList<>();
        switch (getDescriptor().getOS()) {
        case DaemonDescriptor.OS_WIN: {
            // cmd /c start "application executable name" /b "executable path" <=> cmd /c start /b "executable path"
            cmdArray.add("cmd");
            cmdArray.add("/c");
            cmdArray.add("start");
            cmdArray.add("/b");
            cmdArray.add(app);
            cmdArray.addAll(customArgs);
            break;
        }
        case DaemonDescriptor.OS_LINUX: {
            cmdArray.add("/bin/sh");
            cmdArray.add("-c");
            // The shell gets the script as its command, the executable as $0 and the arguments as
            // $@; the trailing & puts the daemon in the background so the shell exits at once.
            cmdArray.add("\"$0\" \"$@\" &");
            cmdArray.add(app);
            cmdArray.addAll(customArgs);
            break;
        }
        case DaemonDescriptor.OS_MAC: {
            // macOS launches the whole bundle with open, passing the arguments after --args.
            app = getInstallPath().toFile().getAbsolutePath();
            workDir = getInstallPath().getParent().toFile();
            cmdArray.add("open");
            cmdArray.add(app);
            cmdArray.add("--args");
            cmdArray.addAll(customArgs);
            break;
        }
        }

        try {
            // The working directory is the executable's directory, or on macOS the bundle's
            // parent.
            final Process process = Runtime.getRuntime().exec(cmdArray.toArray(new String[0]), null, workDir);
            
            DeferrableTask.schedule(() -> {
                try (BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String stdout = null;
                    // Standard output is read to its end and logged at debug level before stderr
                    // is examined.
                    while ((stdout = stdoutReader.readLine()) != null) {
                        logger().debug("Output from daemon process: " + stdout);
                    }
                } catch (IOException e) {
                    failed("Low-level error occurred preparing the SolmeRix Daemon: " + e.getMessage());
                }
    
                try (BufferedReader errorIs = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    // Only the first stderr line is read, and any line at all counts as a failed
                    // launch.
                    String stderr = errorIs.readLine();
                    if (stderr != null) {
                        if (remainingAttempts > 0) {
                            logger().log("Daemon start failed with error: " + stderr);
                            int next = remainingAttempts - 1;
                            // Delay grows with each retry: next 2 waits 1 s, next 1 waits 2 s,
                            // next 0 waits 3 s.
                            int attemptDelaySec = START_ATTEMPTS - next;
                            logger().debug("Next daemon start attempt in " + attemptDelaySec + "s");
                            DeferrableTask.schedule(() -> start(next), attemptDelaySec * 1000L);
                        } else {
                            failed("Daemon start failed with error:\n" + stderr);
                        }
                        // The launcher is destroyed if still alive after a reported error.
                        if (process.isAlive()) {
                            process.destroy();
                        }
                    }
                } catch (IOException e) {
                    failed("Low-level error occurred preparing the SolmeRix Daemon: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            failed("Low-level error occurred preparing the SolmeRix Daemon: " + e.getMessage());
        }
    }
    
    private ILogger logger() {
        return participant.getLogger();
    }
    
    private DaemonDescriptor getDescriptor() {
        // Descriptor is recomputed from the participant's OS descriptor on each call.
        return DaemonDescriptor.getCurrent(participant.getOSDescriptor());
    }

    /**
     * Uses the override from the system property, falling back to the environment variable of the
     * same name, but only when the setup service has a URL; with none it throws
     * IllegalStateException.
     */
    private String getIntelUrl() {
        return systemSetupService.getIntelUrl().map(url -> {
            String overrideURL = System.getProperty(IConstants.PROP_BASE_URL, System.getenv(IConstants.PROP_BASE_URL));
            return (overrideURL != null) ? overrideURL : url;
        }).orElseThrow(() -> new IllegalStateException("No backend URL specified"));
    }
    
    /**
     * Progress is on a 0–1000 scale, so 500 shows halfway; the message is also logged at debug
     * level.
     */
    private void track(String message, int progressOf1000) {
        participant.getDaemonStateTracker().logMessage(message);
        participant.getDaemonStateTracker().setProgress(progressOf1000);
        logger().debug("[DAEMON HANDLER]: " + message);
    }
    
    /**
     * A null message skips the tracker failure but still schedules the recovery call after
     * DAEMON_RECOVERY_INTERVAL and ends the cycle.
     */
    private void failed(String message) {
        if (message != null) {
            participant.getDaemonStateTracker().failure(message);
        }
        DeferrableTask.schedule(() -> connectHook.apply(Pair.makePair(null, true)), DAEMON_RECOVERY_INTERVAL);
        endProcessing();
    }
    
    /**
     * Sets progress to 1000 and ends the cycle.
     */
    private void success() {
        track("Daemon is ready.", 1000);
        participant.getDaemonStateTracker().success();
        endProcessing();
    }
    
    /**
     * Accepts a command only when none is pending and schedules a state cycle; RESTART_DEBUG adds
     * a trace property to the next launch, every other command clears the extra arguments.
     */
    private void performCommand(Command command) {
        if (this.command != Command.NONE) {
            return;
        }
        
        this.command = command;
         daemonTool.daemonRestartArgs = command == Command.RESTART_DEBUG 
                 ? new String[] {"-Dcodetogether.hq.daemon.trace=log"} : null;
        
        // If a cycle is already running this handleState() returns at once, and that cycle's
        // endProcessing() resets command to NONE.
        DeferrableTask.schedule(() -> handleState());
    }
    
    /**
     * Short-lived websocket client used to probe a daemon or drive its shutdown; each instance
     * owns one connection.
     */
    private final class AuxiliaryClient {
        
        private final MessageHandler messageHandler = new MessageHandler();
        
        /**
         * Runs once after the daemon is killed, then cleared.
         */
        private Runnable shutdownHandler;
        
        private WebSocketClient connection;
        
        /**
         * Timer that forces handleShutdown() if the daemon does not reply to the pre-shutdown
         * request in time.
         */
        private DeferrableTask shutdownGuard;
        
        public void connect(String port, Boolean secured, BiConsumer<Boolean, String> hook) {
            // the hook is answered once: by an accepted or refused connect, an error or a close
            AtomicBoolean answered = new AtomicBoolean();
            // Wraps the caller's hook so only the first of open, error or close answers; the close
            // caused by disconnect() after an accepted probe is ignored.
            BiConsumer<Boolean, String> connectHook = (connected, errorMessage) -> {
                if (answered.compareAndSet(false, true)) {
                    hook.accept(connected, errorMessage);
                }
            };
            connection = new DaemonWebSocketClient(port, secured, participant) {
                
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Once the socket opens, the connect request with auth details is sent; the
                    // daemon's reply arrives through messageHandler.onConnect.
                    sendSecret();
                }
                
                @Override
                public void onMessage(String message) {
                    messageHandler.handleMessage(message);
                }
                
                @Override
                public void onError(Exception e) {
                    participant.getLogger().log("[DAEMON HANDLER]: Connection check: failed to connect to the daemon: " + e.getMessage());
                    connectHook.accept(false, e.getMessage());
                }
                
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close before any reply reports the connection as failed, with the close
                    // reason as the message.
                    connectHook.accept(false, reason);
                }
            };
            
            messageHandler.onConnect(message ->{
                // Only an accepted result counts as connected; any other result is reported with
                // its value.
                if (message.result == ConnectionResponseMessage.ConnectionResult.accepted) {
                    logger().debug("[DAEMON HANDLER]: Connection check: daemon is running and ready to serve");
                    connectHook.accept(true, null);
                } else {
                    connectHook.accept(false, "Daemon did not accept the connection check: " + message.result);
                }
            });
            
            // The daemon's reply to the pre-shutdown request triggers the final shutdown message,
            // stops the guard and kills the process at once.
            messageHandler.onPreShutdown(message ->{
                sendShutdown();
                if (shutdownGuard != null) {
                    shutdownGuard.cancel();
                }
                handleShutdown();
            });
            
            // The connect call returns immediately; all answers arrive through the callbacks
            // above.
            connection.connect();
        }
        
        /**
         * Closes the socket 10 s later, and only if it is still open, using the auxiliary close
         * code.
         */
        public void disconnect() {
            new DeferrableTask() {
                @Override
                protected void run() {
                    if (connection.isOpen()) {
                        connection.close(IConstants.AUXILIARY_CLIENT_CLOSE_CODE, "Auxiliary client gracefully disconnected.");
                    }
                }
            }.schedule(10000);
        }
        
        /**
         * Detaches the consumer, stores the handler and asks the daemon to prepare for shutdown;
         * if no reply arrives within gracefulTimeout milliseconds, e.g. 10000, the guard runs
         * handleShutdown() anyway.
         */
        public void forceDaemonShutdown(Runnable handler, int gracefulTimeout) {
            connectHook.apply(Pair.makePair(null, true)); // stop any daemon messaging.
            shutdownHandler = handler;
            // The guard is created only once per client, so repeated calls do not stack timers.
            if (shutdownGuard == null) {
                shutdownGuard = new DeferrableTask() {
                    @Override
                    protected void run() {
                        handleShutdown();
                    }
                };
                shutdownGuard.schedule(gracefulTimeout);
            }
            sendPreShutdown();
        }
        
        /**
         * Kills every process found under the daemon name, then runs the handler; clearing it
         * makes the second of the guard and the reply a no-op.
         */
        private void handleShutdown() {
            if (shutdownHandler != null) {
                List<String> daemonProcessIds = ProcessUtil.findProcesses(IConstants.DAEMON_NAME);
                daemonProcessIds.forEach(id -> {
                    ProcessUtil.killProcess(id);
                });
                shutdownHandler.run();
                shutdownHandler = null;
            }
        }
        
        /**
         * Builds the connect request from the backend URL, the auth state, the stored tokens and
         * any proxy detected for that URL.
         */
        private void sendSecret() {
            String backendURL = getIntelUrl();
            if (backendURL == null) {
                if (!participant.isHeadless() && !participant.isDevMode()) {
                    logger().log("SolmeRix backend URL is not available, unable to initialize HQ Daemon.");
                    return;
                }
            }
            // Nothing is sent on a closed socket; the hook is then answered by onClose or onError.
            if (connection.isOpen()) {
                AuthResult authState = authService.getAuthState();
                AuthDetails authDetails = new AuthDetails(authService.getToken().orElse(null), authService.getCtgid().orElse(null),
                        authService.getSaasToken().orElse(null));
                ProxySettings proxy = participant.detectProxy(backendURL).orElse(null);
                Message connectMessage = new ConnectRequestMessage("1234", "auxiliary", null, null, backendURL, authState, authDetails, proxy);
                connection.send(gson.toJson(connectMessage));
            }
        }
        
        /**
         * Asks the daemon to prepare for shutdown; its reply is handled by onPreShutdown.
         */
        private void sendPreShutdown() {
            if (connection.isOpen()) {
                Message shutdownMessage = new ShutdownRequestMessage();
                connection.send(gson.toJson(shutdownMessage));
            }
        }
        
        /**
         * Final shutdown message sent after the daemon acknowledged the pre-shutdown request.
         */
        private void sendShutdown() {
            if (connection.isOpen()) {
                Message shutdownMessage = new ShutdownMessage();
                connection.send(gson.toJson(shutdownMessage));
            }
        }
    }
    
    /**
     * Represents a base web socket client to connect to the daemon core.
     */
    public static abstract class DaemonWebSocketClient extends WebSocketClient {
        
        /**
         * Constructor.
         * @param port the port to use.
         * @param secured whether the use wss or not.
         * @param participant the participant that connects.
         */
        public DaemonWebSocketClient(String port, boolean secured, IParticipant participant) {
            // Secured connections use wss to a fixed host on the given port; plain ones fill the
            // port into the configured ws pattern.
            super(URI.create(MessageFormat.format(secured ? "wss://localhost.solmerix.com:{0}" 
                    : IConstants.DAEMON_WS_URI_PATTERN, port)));
            
            // Plain connections keep the library's default socket setup.
            if (!secured) {
                return;
            }
            
            // Host captured at construction, compared against the current URI during every
            // handshake.
            String hostname = uri.getHost();
            try {
                SSLContext sslContext = getSSLContext();
                X509TrustManager defaultTrustManager = getDefaultTrustManager();
                TrustManager[] trustSpecificHost = new TrustManager[] { 
                    new X509TrustManager() {
                        
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[] { };
                        }
        
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
        
                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            // The host must still match before the chain is checked against the
                            // default trust store.
                            if (!hostname.equalsIgnoreCase(getURI().getHost())) {
                                throw new CertificateException("Certificate for " + getURI().getHost() + " not trusted");
                            }
                            // the certificate chain itself must still be valid
                            defaultTrustManager.checkServerTrusted(certs, authType);
                        }
                    }
                };
                // No key managers are supplied; only the server side is checked.
                sslContext.init(null, trustSpecificHost, new SecureRandom());
                setSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                participant.getLogger().log(e);
            }
        }
        
        /**
         * Initializing with a null KeyStore selects the JVM's default trust store; the first X509
         * trust manager found is used.
         */
        private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new GeneralSecurityException("No default X509 trust manager available");
        }
        
        /**
         * Returns the SSL context to use.
         * @return the SSL context.
         * @throws NoSuchAlgorithmException
         */
        public SSLContext getSSLContext() throws NoSuchAlgorithmException {
            // Get TLS version
            String tlsOverride = System.getProperty("solmerix.tls.override");
            // An explicit protocol from the override property takes precedence.
            if (tlsOverride != null) {
                return SSLContext.getInstance(tlsOverride);
            }
            
            try {
                String vendor = System.getProperty("java.vendor", "unknown");
                String version = System.getProperty("java.version", "unknown");
                // Java 1.8 runtimes whose vendor string starts with the checked prefix get TLSv1.2
                // explicitly; all others use the generic TLS context.
                if (vendor.startsWith("IBM") && version.startsWith("1.8.")) {
                    return SSLContext.getInstance("TLSv1.2");
                }
            } catch (Exception e) { }
            
            return SSLContext.getInstance("TLS");
        }
        
    }
    
    /**
     * The metadata information.
     */
    public static class MetaData {
        /**
         * Remote daemon version, set only when the fetch succeeded.
         */
        public String version;
        /**
         * Archive file name to expected SHA-256 hex string; install() looks up the downloaded
         * archive's name here.
         */
        public Map<String, String> checksums = new HashMap<>();
        /**
         * Non-null only for a failed fetch, in which case version and checksums are unset or
         * empty.
         */
        public String error = null;
    }
    
    /**
     * Represents the daemon tool.
     */
    public interface IDaemonTool {
        
        /**
         * Performs the provided command.
         * @param command the command to perform.
         */
        void perform(Command command);
        
        /**
         * Represents a valid daemon command.
         */
        public enum Command { 
            /**
             * No command.
             */
            NONE, 
            /**
             * Restarts normally.
             */
            RESTART, 
            /**
             * Restarts in debug mode.
             */
            RESTART_DEBUG, 
            /**
             * Re-installs the daemon.
             */
            REINSTALL 
        }
    }
    
    private class DaemonTool implements IDaemonTool {
        
        /**
         * Extra arguments for the next launch only; performCommand() sets them and start() clears
         * them after use.
         */
        String[] daemonRestartArgs = null;
        
        @Override
        public void perform(Command command) {
            performCommand(command);
        }
    }
    
    private class DaemonUpdater extends DeferrableTask {
        
        @Override
        protected void run() {
            // Checks only when updates are not paused, dev mode is off and a daemon is installed;
            // a newer version starts a state cycle, which updates it.
            if (!InsightsProperties.isPauseDaemonUpdates() && !InsightsProperties.isDaemonDevMode() 
                    && isInstalled() && isNewVersionAvailable()) {
                handleState();
            }
            // Reschedules after every run, so the check repeats for the handler's lifetime.
            schedule(DAEMON_UPDATE_CHECK_INTERVAL);
        }
    }
}
