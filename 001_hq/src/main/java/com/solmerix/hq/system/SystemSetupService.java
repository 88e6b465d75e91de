/*
 * Holds one system setup per context and tells registered listeners whenever it changes. The
 * constructor works out the deployment type and home URL from the participant's home info, and a
 * login override from a system property or environment variable. startup() loads the setup saved
 * in the shared properties file, then starts a daemon thread that watches that file's directory. A
 * successful phone-home result builds a new setup, writes it to the file when it differs from the
 * current one, and installs it. Any change to the file is reloaded after a one-second delay, so
 * this instance's own writes come back through the watcher as well.
 */
package com.solmerix.hq.system;

import com.solmerix.hq.IParticipant;
import com.solmerix.hq.IPhoneHomeResultHandler;
import com.solmerix.hq.ISystemSetupListener;
import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.model.DeploymentType;
import com.solmerix.hq.model.SystemMode;
import com.solmerix.hq.model.SystemModeDto;
import com.solmerix.hq.model.SystemSetup;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Global SystemSetupService that provides access to current system state, collab and intel url's,
 * login options
 *
 */
public class SystemSetupService implements IPhoneHomeResultHandler {

    /*
     * Uniquely identify a SystemSetupService instance to a IDE context
     */
    private static final Map<Object, SystemSetupService> contextInstances = new WeakHashMap<>();

    private static final String SYSTEM_FILE_NAME     = "com.solmerix.hq.daemon.system.prefs";
    /**
     * The watcher thread compares directory events against the last path component only, which is
     * SYSTEM_FILE_NAME.
     */
    private static final String SHARED_PROPERTIES_FILE =  new StringBuilder().append(InsightsProperties.getInsightsRoot())
            .append("/daemon/.metadata/.plugins/org.eclipse.core.runtime/.settings/")
            .append(SYSTEM_FILE_NAME).toString();

    /**
     * Notifier iterates this list with forEach, which on a synchronized list holds the list's lock
     * for the whole pass.
     */
    private final List<ISystemSetupListener> systemModeListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Stays null until a load or a phone-home result succeeds; the getters below fall back to
     * empty values or to a mode based on the deployment type.
     */
    private SystemSetup currentSetup;
    private Thread systemFileListenerThread;
    private final SystemFileNotifier systemFileNotifier = new SystemFileNotifier();

    private final String homeUrl;
    private final DeploymentType deploymentType;
    private final Boolean loginEnabledOverride;

    private final IParticipant participant;

    /**
     * Locking on the class lets at most one instance be created per context. Weak keys drop an
     * instance once its context is no longer reachable. The returned instance is not started; the
     * caller must call startup().
     */
    public static synchronized SystemSetupService forContext(final Object context) {
        return contextInstances.computeIfAbsent(context, key -> new SystemSetupService(context));
    }

    private SystemSetupService(final Object context) {
        participant = ParticipantService.INSTANCE.getParticipant(context);

        // If there is no home info, this throws out of computeIfAbsent, so no mapping is stored
        // and a later call tries again.
        final String url            = participant.getHomeInfo().orElseThrow(() -> new IllegalArgumentException("Home info is not set"));
        this.deploymentType         = HomeInfoParser.extractDeploymentType(url);
        this.homeUrl                = HomeInfoParser.extractHomeUrl(url, deploymentType);
        // Read loginEnabled override from system property first, then system env variable
        String loginEnabledOverride = System.getProperty("solmerix.setup.login.enabled",
                null);
        if (loginEnabledOverride == null) {
            loginEnabledOverride
                    = System.getenv("solmerix.setup.login.enabled");
        }
        // If loginEnabled override is present, store is as a boolean
        if (loginEnabledOverride != null) {
            // Any value other than a case-insensitive "true" parses as false, so a variable that
            // is set but malformed forces login off.
            this.loginEnabledOverride = Boolean.parseBoolean(loginEnabledOverride);
        }
        else {
            // If loginEnabled override is not present, set it to null so that it does not override the value from the setup
            this.loginEnabledOverride = null;
        }
    }

    /**
     * Loading comes first, so listeners get the saved setup before any file events arrive. A
     * second call reloads the setup but does not start a second watcher.
     */
    public void startup() {
        loadSystemSetup();
        registerSystemFileListener();
    }

    public Optional<String> getIntelUrl() {
        return currentSetup == null ? Optional.empty() : Optional.ofNullable(currentSetup.getIntelUrl());
    }

    public Optional<String> getCollabUrl() {
        return currentSetup == null ? Optional.empty() : Optional.ofNullable(currentSetup.getCollabUrl());
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public boolean isSaaS() {
        if (deploymentType == DeploymentType.SAAS) {
            return true;
        }

        return false;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public boolean isOnPremises() {
        if (deploymentType == DeploymentType.ON_PREMISES) {
            return true;
        }

        return false;
    }

    /**
     * When the override is set, it wins over both a loaded setup and a phone-home setup.
     */
    public boolean isLoginEnabled() {
        if (loginEnabledOverride != null) {
            return loginEnabledOverride;
        }
        if (currentSetup != null && currentSetup.isLoginEnabled()) {
            return true;
        }

        return false;
    }

    public SystemMode getSystemMode() {
        if (currentSetup == null) {
            // Without a setup, ON_PREMISES gives FULL_SUITE, and SAAS or any other type gives
            // COLLAB_FREE.
            return deploymentType == DeploymentType.ON_PREMISES ? SystemMode.FULL_SUITE : SystemMode.COLLAB_FREE;
        }

        return currentSetup.getMode();
    }

    /**
     * Handle the result of a phone home service call.
     * @param result
     */
    @Override
    public void handleResult(final PhoneHomeService.PhoneHomeResult result) {
        // A failed result leaves the current setup and the listeners untouched.
        SystemSetup newSystemSetup = null;

        // If we have a good result
        if (result.isSuccess()) {
            final SystemModeDto systemMode = result.getSystemMode();
            newSystemSetup = new SystemSetup(
                    systemMode.getMode(),
                    deploymentType,
                    systemMode.getCollabUrl(),
                    systemMode.getIntelUrl(),
                    homeUrl,
                    systemMode.isLoginEnabled());
        }

        if(newSystemSetup != null) {
            // Persist the SystemSetup if it changed
            if (!newSystemSetup.equals(currentSetup)) {
                // Writing the file fires the watcher, so about a second later the same values are
                // read back and listeners are notified a second time.
                storeSystemSetup(newSystemSetup);
            }

            // Notify all listeners
            setSystemSetup(newSystemSetup);
        }
    }

    private void loadSystemSetup() {
        // A missing or unreadable file changes nothing and notifies no one.
        readSystemSetup().ifPresent(this::setSystemSetup);
    }

    private void setSystemSetup(final SystemSetup newSystemSetup) {
        currentSetup = newSystemSetup;
        // run() is called directly rather than scheduled, so listeners run synchronously on the
        // caller's thread, which may be the phone-home caller or the executor thread.
        new Notifier(currentSetup).run();
    }

    /**
     * Register listener for notifications of changes to the system setup.
     * @param listener
     */
    public void addSystemSetupListener(final ISystemSetupListener listener) {
        synchronized (systemModeListeners) {
            systemModeListeners.add(listener);
        }
    }

    private void storeSystemSetup(final SystemSetup systemSetup) {
        try {
            FileUtil.alterProperties(SHARED_PROPERTIES_FILE, systemSetup.toMap());
        }
        catch (IOException e) {
            participant.getLogger().log("Could not save system setup state: " + e.getMessage(),
                                        e);
        }
    }

    private Optional<SystemSetup> readSystemSetup() {
        try {
            return FileUtil.readProperties(SHARED_PROPERTIES_FILE).map(SystemSetup::fromProperties);
        }
        catch (IOException e) {
            participant.getLogger().log("Could not save system setup state: " + e.getMessage(),
                                        e);
        }

        return Optional.empty();
    }

    private void registerSystemFileListener() {
        // Create a separate thread to listen for changes
        if (systemFileListenerThread == null) {
            // The null check keeps this to a single watcher thread per instance.
            systemFileListenerThread = new Thread("System-Listener") {

                @Override
                public void run() {
                    // Setup the wait service to report modifications to the properties file
                    final File systemFile = new File(SHARED_PROPERTIES_FILE);
                    final String systemFileName = systemFile.getName();
                    final File settingsDir = systemFile.getParentFile();

                    // A directory has to exist before it can be registered with a WatchService, so
                    // it is created even when the file does not exist yet.
                    if (!settingsDir.exists()) {
                        settingsDir.mkdirs();
                    }

                    try {
                        final WatchService watchService = FileSystems.getDefault().newWatchService();

                        settingsDir.toPath().register(
                                                      watchService,
                                                      StandardWatchEventKinds.ENTRY_MODIFY,
                                                      StandardWatchEventKinds.ENTRY_CREATE,
                                                      StandardWatchEventKinds.ENTRY_DELETE);

                        WatchKey key;
                        // take() blocks until a key is signalled. The loop ends only through an
                        // exception, such as an interrupt, which the catch below logs, and that
                        // stops watching for good.
                        while ((key = watchService.take()) != null) {
                            for (final WatchEvent<?> event : key.pollEvents()) {
                                if (systemFileName.equals(event.context().toString())) {
                                    // Notify of any change to the system properties file
                                    if ((event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) ||
                                        (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) ||
                                        (event.kind() == StandardWatchEventKinds.ENTRY_DELETE)) {
                                        // Creates, modifications and deletes all lead here; a
                                        // delete makes the reload find nothing and keep the
                                        // current setup.
                                        systemFileNotifier.trigger();
                                    }
                                }
                            }
                            // Without reset() the key would not be queued again, and no further
                            // events would arrive.
                            key.reset();
                        }
                    }
                    catch (final Exception e) {
                        participant.getLogger().log(e);
                    }
                }
            };
            systemFileListenerThread.setDaemon(true);
            systemFileListenerThread.start();
        }
    }

    /**
     * Debounces file events into reloads: each trigger replaces any reload still pending.
     */
    private final class SystemFileNotifier extends DeferrableTask {

        private static final int DELAY = 1000;

        @Override
        protected void run() {
            loadSystemSetup();
        }

        void trigger() {
            // schedule() cancels the previous pending run, so events at 0, 300 and 600 ms lead to
            // one reload at about 1600 ms.
            super.schedule(DELAY);
        }

    }

    private final class Notifier extends DeferrableTask {

        /**
         * The setup is captured when the notifier is built, so listeners get that value even if
         * currentSetup is replaced while they run.
         */
        private final SystemSetup systemSetup;

        public Notifier(final SystemSetup systemSetup) {
            this.systemSetup = systemSetup;
        }

        @Override
        protected void run() {
            // Listeners are called in the order they were registered, and a listener added from
            // another thread meanwhile waits for the list lock.
            systemModeListeners.forEach(listener -> listener.setupChanged(systemSetup));
        }
    }

}
