/*
 * Adapts the shared participant interface to the Eclipse workbench. It supplies logging, IDE, OS,
 * proxy and backend details, asks the user for a task through dialogs on the UI thread, and drives
 * the browser login. It also starts or stops the editor, debug and test event monitors when the
 * daemon is enabled or disabled. The auth state reported by authStateChanged decides which dialog
 * getTask shows. The auth URL future links setAuthURL to requestAuth, so a login requested before
 * the URL is known opens the browser once it arrives.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.IDaemonStateTracker;
import com.solmerix.hq.IIDEDescriptor;
import com.solmerix.hq.ILogger;
import com.solmerix.hq.IParticipant;
import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.OSDescriptor;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.eclipse.core.ui.ActiveTaskDialog;
import com.solmerix.hq.eclipse.core.ui.InsightsStatusBarManager;
import com.solmerix.hq.eclipse.core.util.BackendURLUtil;
import com.solmerix.hq.eclipse.core.util.ProxyUtil;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DaemonConnectionEvent;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.utils.CommonUtil;
import com.solmerix.hq.utils.Pair;
import com.solmerix.hq.utils.ProcessUtil;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EclipseParticipant implements IParticipant {
	/**
	 * Completed at most once, by the first non-null URL passed to setAuthURL.
	 */
	private CompletableFuture<String> authURL;
	/**
	 * Starts as OFFLINE_NOT_AUTHORIZED until authStateChanged reports otherwise, so a getTask call
	 * before any report shows the connectivity warning.
	 */
	private AuthResult authResult;
	/**
	 * Set while getTask's ActiveTaskDialog is open. getTask uses it to refuse a second dialog, and
	 * setTask uses it to close the open one.
	 */
	private Dialog taskDialog;
	private DaemonHandler.IDaemonTool daemonTool;
	private final IDaemonStateTracker daemonStateTracker;
	private final ILogger logger;
	private final IIDEDescriptor ideDescriptor;

	EclipseParticipant() {
		authURL = new CompletableFuture<>();
		authResult = AuthResult.OFFLINE_NOT_AUTHORIZED;
		daemonStateTracker = new EclipseDaemonStateTracker();
		logger = new ILogger() {

			@Override
			public void log(String msg) {
				CodeInsightsCore.log(msg);
			}

			@Override
			public void log(String msg, Throwable throwable) {
				CodeInsightsCore.log(msg, throwable);
			}

			@Override
			public void log(Throwable throwable) {
				CodeInsightsCore.log(throwable);
			}

			@Override
			public void debug(String msg) {
				CodeInsightsCore.debug(msg);
			}
		};
		ideDescriptor = new IIDEDescriptor() {

			@Override
			public String getIDE() {
				return EclipseParticipant.IDE;
			}

			@Override
			public String getPID() {
				return ProcessUtil.getPID();
			}

			@Override
			public String getWorkspaceHash() {
				// The workspace root's OS path hashed with MD5, so two workspaces yield different
				// values.
				return CommonUtil.toMD5(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
			}

		};
	}

	@Override
	public IIDEDescriptor getIDEDescriptor() {
		return ideDescriptor;
	}

	@Override
	public OSDescriptor getOSDescriptor() {
		// Maps Eclipse OS and architecture names. win32 always gives WIN_x86_64, macosx and linux
		// pick aarch64 or x86_64 by architecture, and any other OS gives null. For example, linux
		// with x86_64 gives LINUX_x86_64.
		String os = Platform.getOS();
		String arch = Platform.getOSArch();

		if (EclipseParticipant.OS_WIN32.equals(os)) {
			return OSDescriptor.WIN_x86_64;
		} if (EclipseParticipant.OS_MACOSX.equals(os)) {
			return EclipseParticipant.ARCH_AARCH64.equals(arch) ? OSDescriptor.MAC_aarch64 : OSDescriptor.MAC_x86_64;
		}
		if (EclipseParticipant.OS_LINUX.equals(os)) {
			return EclipseParticipant.ARCH_AARCH64.equals(arch) ? OSDescriptor.LINUX_aarch64 : OSDescriptor.LINUX_x86_64;
		}
		return null;
	}

	private static final String ARCH_AARCH64 = "aarch64";
	private static final String OS_WIN32 = "win32";
	private static final String OS_MACOSX = "macosx";
	private static final String OS_LINUX = "linux";
	private static final String IDE = "Eclipse";

	@Override
	public ILogger getLogger() {
		return logger;
	}


	@Override
	public CompletableFuture<Pair<Task.TaskReference, String>> getTask(ProjectTaskMode taskMode, Task.TaskReference activeTask, Task.TaskReference[] previousTasks, ProjectInfo[] suggestedProjects, boolean allowEndingTask) {
		final CompletableFuture<Pair<Task.TaskReference, String>> taskFuture = new CompletableFuture<>();
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final Shell shell = (window != null) ? window.getShell() : null;
		// The decision runs on the UI thread; while a task dialog is open the future completes with
		// no task.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			if (taskDialog != null) {
				taskFuture.complete(null);
				return;
			}
		    switch (authResult) {
                case OFFLINE_AUTHORIZED:
                case ONLINE_AUTHORIZED:
                    // The dialog sits in taskDialog from before open until open returns, so
                    // setTask can close it; the future then completes with the dialog's value.
                    ActiveTaskDialog dialog = new ActiveTaskDialog(shell, authResult, allowEndingTask);
                    dialog.setInput(activeTask, previousTasks, suggestedProjects);
                    taskDialog = dialog;
                    dialog.open();
                    taskDialog = null;
                    taskFuture.complete(dialog.getValue());
                    break;
                case ONLINE_NOT_AUTHORIZED:
                    // The future completes with no task once the user has answered the log-in
                    // prompt, whether they log in or decline.
                    askAuth(result -> taskFuture.complete(null));
                    break;
                case OFFLINE_NOT_AUTHORIZED:
                    MessageDialog.openWarning(shell, "Unable to Authenticate", "To begin using SolmeRix, you must first authenticate with your SSO provider, however, the HQ daemon is not currectly able to connect to the backend services. Please fix network connectivity before trying again.");
                    taskFuture.complete(null);
                    break;
            }
		});
		return taskFuture;
	}

	@Override
	public void setTask(Task.TaskReference task, TaskClientStatus taskStatus) {
		// The field is read again inside the UI runnable, since the dialog may have closed between
		// this check and the runnable's execution.
		if (taskDialog != null) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				Dialog toBeClosed = taskDialog;
				taskDialog = null;
				if (toBeClosed != null) {
					toBeClosed.close();
				}
			});
		}
	}

	@Override
	public void setAuthURL(String authURL) {
		// A null URL, or one arriving after the future is complete, changes nothing.
		if (authURL != null && !this.authURL.isDone()) {
			this.authURL.complete(authURL);
		}
	}

	@Override
	public void authStateChanged(AuthResult result, AuthDetails details) {
		if (authResult == result) {
			return;
		}
		authResult = result;
	}

	@Override
	public void connectionStateChanged(DaemonConnectionEvent event) {
	}

	public void askAuth(Consumer<Void> callback) {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final Shell shell = (window != null) ? window.getShell() : null;
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final MessageDialog askAuthDialog = new MessageDialog(shell, "Authenticate with SolmeRix", null, "You are not logged in with SolmeRix. Please take a moment to authenticate using your organization's single sign-on service. This is required for team-level collaboration.\n\nOpen browser now to log in?",
					MessageDialog.CONFIRM, 0, "Log in");
			// Log in is the sole button, at index 0. Closing the dialog any other way yields a
			// different code, so login is requested only through that button.
			boolean doAuth = (askAuthDialog.open() == 0);
			if (doAuth) {
				// user chose to log in
				requestAuth();
			}
			// The callback runs on the UI thread after either answer.
			if (callback != null) {
				callback.accept(null);
			}
		});
	}

	@Override
	public void requestAuth() {
		// If no URL has arrived yet, the browser opens when setAuthURL completes the future;
		// otherwise it opens at once.
		authURL.thenAccept(Program::launch);
	}

	@Override
	public boolean isDevMode() {
		return InsightsProperties.isDaemonDevMode();
	}

	@Override
	public Optional<ProxySettings> detectProxy(String url) {
		return ProxyUtil.detectProxyFor(url);
	}

	@Override
	public IDaemonStateTracker getDaemonStateTracker() {
		return daemonStateTracker;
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
		return BackendURLUtil.getBackendURL();
	}

	@Override
	public void enableDaemon(boolean shouldEnable) {
		if (shouldEnable) {
			hookDaemon();
		} else {
			unhookDaemon();
		}
	}

	/**
	 * The events handler is enabled before the monitors start feeding it; unhookDaemon undoes the
	 * same steps in reverse order.
	 */
	private void hookDaemon() {
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).setEnabled(true);
		EventMonitor.INSTANCE.startup();
		DebugEventMonitor.INSTANCE.startup();
		TestEventMonitor.INSTANCE.startup();
		InsightsStatusBarManager.INSTANCE.setEnabled(true);
	}

	private void unhookDaemon() {
		InsightsStatusBarManager.INSTANCE.setEnabled(false);
		TestEventMonitor.INSTANCE.shutdown();
		DebugEventMonitor.INSTANCE.shutdown();
		EventMonitor.INSTANCE.shutdown();
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).setEnabled(false);
	}
}
