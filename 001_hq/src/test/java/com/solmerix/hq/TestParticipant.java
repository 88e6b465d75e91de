/*
 * Stands in for the IDE during tests. Loading the class registers its constructor as the provider
 * of ParticipantService, so forContext asks the service for a context's participant and casts the
 * result to this class. It answers with fixed values: a Linux platform, one proxy, the test
 * backend as home and no task. It records auth results and daemon start outcomes in thread-safe
 * collections that tests poll, and leaves the other callbacks empty.
 */
package com.solmerix.hq;

import com.solmerix.hq.daemon.AbstractDaemonStateTracker;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DaemonConnectionEvent;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.utils.Pair;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The IDE side of the core for tests: records what the core tells it.
 */
public class TestParticipant implements IParticipant {

	/**
	 * The backend address comes from the hq.test.backend system property, falls back to a local
	 * port-1 URL, and always carries the "op:" prefix.
	 */
	public static final String BACKEND_URL = "op:" + System.getProperty("hq.test.backend", "http://localhost:1");

	static {
		// Runs when the class is first used, for example by forContext, so the provider is set
		// before that call's lookup.
		ParticipantService.INSTANCE.setProvider(TestParticipant::new);
	}

	public static TestParticipant forContext(Object context) {
		// Throws ClassCastException if the service returns a participant of another type.
		return (TestParticipant) ParticipantService.INSTANCE.getParticipant(context);
	}

	/**
	 * Callbacks can arrive on other threads while tests read these collections, hence the
	 * concurrent list and counter.
	 */
	public final List<AuthResult> authStates = new CopyOnWriteArrayList<>();
	public final List<String> failures = new CopyOnWriteArrayList<>();
	public final AtomicInteger successes = new AtomicInteger();
	private final Object context;
	private DaemonHandler.IDaemonTool daemonTool;

	private TestParticipant(Object context) {
		this.context = context;
	}

	/**
	 * Counts each success and records each failure message; start, progress and plain messages are
	 * ignored.
	 */
	private final IDaemonStateTracker tracker = new AbstractDaemonStateTracker() {
		protected void handleStart() {}
		protected void handleSuccess() { successes.incrementAndGet(); }
		protected void handleFailure(String message) { failures.add(message); }
		protected void handleProgress(int progress) {}
		protected void handleMessage(String message) {}
	};

	@Override
	public IIDEDescriptor getIDEDescriptor() {
		return new IIDEDescriptor() {
			public String getIDE() { return "Test"; }
			public String getPID() { return String.valueOf(ProcessHandle.current().pid()); }
			public String getWorkspaceHash() { return "test-workspace"; }
		};
	}

	@Override
	public OSDescriptor getOSDescriptor() {
		// Only an aarch64 JVM gets the ARM descriptor; every other architecture maps to Linux
		// x86_64, whatever the OS.
		return "aarch64".equals(System.getProperty("os.arch")) ? OSDescriptor.LINUX_aarch64 : OSDescriptor.LINUX_x86_64;
	}

	@Override
	public ILogger getLogger() {
		return new ILogger() {
			public void log(String msg) { System.out.println(msg); }
			public void log(String msg, Throwable e) { System.out.println(msg + ": " + e); }
			public void log(Throwable e) { System.out.println(e); }
			public void debug(String msg) { System.out.println(msg); }
		};
	}

	@Override
	public CompletableFuture<Pair<Task.TaskReference, String>> getTask(ProjectTaskMode task, Task.TaskReference savedTaskRef,
			Task.TaskReference[] skippedTaskRefs, ProjectInfo[] projects, boolean forceRefresh) {
		// Returns a completed future holding null, so the core gets no task choice from this
		// participant.
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void setTask(Task.TaskReference rawTask, TaskClientStatus status) {}

	@Override
	public void setAuthURL(String authURL) {}

	@Override
	public void askAuth(Consumer<Void> cancelAuth) {}

	@Override
	public void requestAuth() {}

	@Override
	public Optional<ProxySettings> detectProxy(String targetURL) {
		// Proposes the same http proxy with credentials for any target URL.
		return Optional.of(new ProxySettings(ProxySettings.ProxyType.http, "proxy.test", 3128, "ann", "secret"));
	}

	@Override
	public IDaemonStateTracker getDaemonStateTracker() {
		return tracker;
	}

	@Override
	public void setDaemonTool(DaemonHandler.IDaemonTool daemonTool) {
		this.daemonTool = daemonTool;
	}

	@Override
	public DaemonHandler.IDaemonTool getDaemonTool() {
		return daemonTool;
	}

	@Override
	public Optional<String> getHomeInfo() {
		return Optional.of(BACKEND_URL);
	}

	@Override
	public void enableDaemon(boolean state) {
		// Passes the switch to the EventsHandler of this participant's context.
		EventsHandler.forContext(context).setEnabled(state);
	}

	@Override
	public void authStateChanged(AuthResult result, AuthDetails authDetails) {
		authStates.add(result);
	}

	@Override
	public void connectionStateChanged(DaemonConnectionEvent state) {}
}
