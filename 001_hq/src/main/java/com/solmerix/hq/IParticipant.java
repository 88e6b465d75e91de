/*
 * Host-side contract the core code calls for environment details, logging, task selection,
 * authentication prompts, proxy detection and daemon control; because it extends both listener
 * interfaces, every implementation also receives authentication and connection events.
 */
package com.solmerix.hq;

import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.utils.Pair;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface IParticipant extends IAuthListener, EventsHandler.IConnectionListener {

    IIDEDescriptor getIDEDescriptor();
    OSDescriptor getOSDescriptor();

    ILogger getLogger();

    /**
     * Completes with the chosen task reference paired with a string, given the mode, a previously
     * saved reference, references to skip and the candidate projects.
     */
    CompletableFuture<Pair<Task.TaskReference, String>> getTask(ProjectTaskMode task,
                                                                Task.TaskReference savedTaskRef,
                                                                Task.TaskReference[] skippedTaskRefs,
                                                                ProjectInfo[] projects, boolean forceRefresh);

    void setTask(Task.TaskReference rawTask, TaskClientStatus status);

    void setAuthURL(String authURL);

    void askAuth(Consumer<Void> cancelAuth);

    void requestAuth();

    /**
     * Both defaults return false, so implementations override them only to report headless or
     * development operation.
     */
    default boolean isHeadless() {
        return false;
    }

    default boolean isDevMode() {
        return false;
    }

    Optional<ProxySettings> detectProxy(String targetURL);

    IDaemonStateTracker getDaemonStateTracker();

    void setDaemonTool(DaemonHandler.IDaemonTool daemonTool);
    DaemonHandler.IDaemonTool getDaemonTool();


    Optional<String> getHomeInfo();

    void enableDaemon(boolean state);
}
