/*
 * Shows a task and connection status item in the status line of each Eclipse workbench window,
 * driven by task, daemon-connection and authentication events. The single enum instance keeps the
 * latest event values in its fields. Each listener callback overwrites them and asks every
 * installed contribution to refresh, and the control then reads those fields when it is built.
 * Windows are tracked through a workbench window listener, but a contribution is put into a
 * window's status line only while the manager is enabled. Enabling before or after startup() both
 * end in hooking, because windowOpened checks isEnabled and setEnabled walks the known windows.
 */
package com.solmerix.hq.eclipse.core.ui;

import com.solmerix.hq.IAuthListener;
import com.solmerix.hq.auth.AuthenticationService;
import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.messages.ActiveTaskRequestMessage;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DaemonConnectionEvent;
import com.solmerix.hq.model.DaemonConnectionState;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.model.UserInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public enum InsightsStatusBarManager implements EventsHandler.ITaskListener, EventsHandler.IConnectionListener, IAuthListener {

	INSTANCE;
	
	/**
	 * Written by the listener callbacks and read by InsightsStatusBarControl and createTooltipText
	 * when a control is built.
	 */
	private Task.TaskReference activeTask;
	private ProjectInfo taskProject;
	private TaskClientStatus clientStatus;
	/**
	 * With these defaults the item shows "Idle" until the first connection event reports
	 * CONNECTED.
	 */
	private DaemonConnectionState connectionState = DaemonConnectionState.NOT_CONNECTED;
	private AuthResult authState = AuthResult.OFFLINE_NOT_AUTHORIZED;

	private UserInfo userInfo;
	private String daemonVersion;
	
	/**
	 * Holds every known window, hooked or not, so that setEnabled can hook or unhook all of them
	 * later.
	 */
	private Set<IWorkbenchWindow> windows = new HashSet<>();
	/**
	 * A key is present only while that window has a contribution in its status line; hookWindow
	 * and unhookWindow use this to stay idempotent.
	 */
	private final Map<IWorkbenchWindow, InsightsStatusBarContribution> contributions = new ConcurrentHashMap<>();
	private boolean isEnabled = false;
	private IWindowListener windowListener;
	
	/**
	 * Registers the listeners and tracks the open workbench windows.
	 */
	public void startup() {
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).addTaskListener(this);
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).addConnectionListener(this);
		AuthenticationService.forContext(CodeInsightsCore.GLOBAL_CONTEXT).addAuthListener(this);
		windowListener = new IWindowListener() {
			
			@Override
			public void windowOpened(IWorkbenchWindow window) {
				// windowActivated and the startup pass can both report the same window, so this
				// guard keeps it from being added or hooked twice.
				if (windows.contains(window)) {
					return;
				}
				windows.add(window);
				if (isEnabled) {
					hookWindow(window);
				}
			}
			
			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
			}
			
			@Override
			public void windowClosed(IWorkbenchWindow window) {
				windows.remove(window);
				// Runs whether or not the manager is enabled; unhookWindow does nothing if the
				// window had no contribution.
				unhookWindow(window);
			}
			
			@Override
			public void windowActivated(IWorkbenchWindow window) {
				// Adopts a window whose open event this listener did not see, using the same path
				// as a real open.
				if (!windows.contains(window)) {
					windowOpened(window);
				}
			}
		};
		PlatformUI.getWorkbench().addWindowListener(windowListener);
		// Windows that are already open raise no open event, so they are fed through windowOpened
		// on the UI thread.
		Display.getDefault().asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				windowListener.windowOpened(window);
			}
		});
	}
	
	/**
	 * Removes the listeners registered in {@link #startup()}.
	 */
	public void shutdown() {
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).removeTaskListener(this);
		EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).removeConnectionListener(this);
		AuthenticationService.forContext(CodeInsightsCore.GLOBAL_CONTEXT).removeAuthListener(this);
		PlatformUI.getWorkbench().removeWindowListener(windowListener);
	}
	
	/**
	 * Enables/disables the Status Bar Manager
	 */
	public void setEnabled(boolean enabled) {
		// A call with the current value schedules no work.
		if (isEnabled == enabled) {
			return;
		}
		isEnabled = enabled;
		// The lambda reads isEnabled when it runs, not when it was queued, so quick toggles all
		// act on the final value; hooking twice is harmless because hookWindow skips hooked
		// windows.
		Display.getDefault().asyncExec(() -> {
			if (isEnabled) {
				windows.forEach(w -> hookWindow(w));
			} else {
				windows.forEach(w -> unhookWindow(w));
			}
		});
	}

	@Override
	public void activeTaskChanged(Task.TaskReference task, ProjectInfo taskProjectInfo, TaskClientStatus clientStatus) {
		// All three task values are replaced together before the visible controls are refreshed.
		this.activeTask = task;
		this.taskProject = taskProjectInfo;
		this.clientStatus = clientStatus;
		updateStatus();
	};
	
	@Override
	public void connectionStateChanged(DaemonConnectionEvent event) {
		this.connectionState = event.getConnectionState();
		this.daemonVersion = event.getDaemonVersion();
		this.userInfo = event.getUserInfo();
		updateStatus();
	};
	
	@Override
	public void authStateChanged(AuthResult authResult, AuthDetails authDetails) {
		this.authState = authResult;
		updateStatus();
	}

	/**
	 * Adds a contribution only when the status line can be found and the window has none yet;
	 * update(true) forces the status line to lay out the new item.
	 */
	protected void hookWindow(final IWorkbenchWindow window) {
		final IStatusLineManager statusLineManager = getStatusLineManager(window);
		if (statusLineManager != null && contributions.get(window) == null) {
			InsightsStatusBarContribution contribution = new InsightsStatusBarContribution();
			contributions.put(window, contribution);
			statusLineManager.prependToGroup("BEGIN_GROUP", contribution);
			statusLineManager.update(true);
		}
	}

	/**
	 * Mirrors hookWindow: the contribution is taken out of the map and the status line, then the
	 * status line is updated.
	 */
	protected void unhookWindow(IWorkbenchWindow window) {
		IStatusLineManager statusLineManager = getStatusLineManager(window);
		if (statusLineManager != null && contributions.get(window) != null) {
			InsightsStatusBarContribution contribution = contributions.remove(window);
			statusLineManager.remove(contribution);
			statusLineManager.update(true);
		}
	}
	
	/**
	 * Each contribution queues its own refresh on the UI thread, so this loop may run on any
	 * thread.
	 */
	protected void updateStatus() {
		for (InsightsStatusBarContribution contribution : contributions.values()) {
			contribution.updateStatus();
		}
	}
	
    /**
     * getDeclaredMethod finds only a method declared on the window's own runtime class, not an
     * inherited one; any lookup or invocation failure is logged and gives null, as does a result
     * that is not an IStatusLineManager.
     */
    private IStatusLineManager getStatusLineManager(final IWorkbenchWindow window) {
        final Class<? extends IWorkbenchWindow> clazz = window.getClass();
        try {
            final Method getStatusLineManagerMethod = clazz.getDeclaredMethod("getStatusLineManager");

            try {
                final Object status = getStatusLineManagerMethod.invoke(window);

                if (status instanceof IStatusLineManager) {
                	return (IStatusLineManager) status;
                }
            } catch (InvocationTargetException e) {
            	CodeInsightsCore.log("Could not find getStatusLineManagerMethod", e);
            } catch (IllegalAccessException e) {
            	CodeInsightsCore.log("Could not find getStatusLineManagerMethod", e);
            }
        } catch (NoSuchMethodException e) {
        	CodeInsightsCore.log("Could not find getStatusLineManagerMethod", e);
        }
        return null;
    }
    
    /**
     * The shown state is fixed when the control is constructed from the enum's fields;
     * updateStatus forces the parent manager to update so the status line is laid out again.
     */
    public class InsightsStatusBarContribution extends WorkbenchWindowControlContribution {

    	public InsightsStatusBarContribution() {
    		setVisible(true);
    		setId("solmerix.hq.statusbar.contribution");
    	}
    	
    	@Override
		protected Control createControl(Composite parent) {
			return new InsightsStatusBarControl(parent);
		}

		private class InsightsStatusBarControl extends Composite {
    		
    		/**
    		 * Two columns with no spacing and 3-pixel left and right margins: the label comes
    		 * first, then the icon.
    		 */
    		private GridLayout mainLayout = GridLayoutFactory.fillDefaults()
    				.numColumns(2).spacing(0, 0).extendedMargins(3, 3, 0, 0).create();
			
			public InsightsStatusBarControl(Composite parent) {
				super(parent, SWT.NONE);
				
				setLayout(mainLayout);
				
				CLabel taskLabel = new CLabel(this, SWT.RIGHT);
				CLabel taskIcon = new CLabel(this, SWT.NONE);

				// The size used for the width hint below is measured while the label still holds
				// this text; the final text is set only after that.
				taskLabel.setText("No Task!");
				
				String tooltip;
				String actualText;
				// Branch order matters. For example, CONNECTED with ONLINE_NOT_AUTHORIZED and
				// clientStatus activeTask fails the first two tests, which need authorization, and
				// ends at "Connect". Private work wins over a missing task only when the user is
				// authorized.
				if (connectionState == DaemonConnectionState.CONNECTED) {
					if (clientStatus == TaskClientStatus.privateWork && (authState == AuthResult.OFFLINE_AUTHORIZED
							|| authState == AuthResult.ONLINE_AUTHORIZED)) {
						taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_PRIVATE_FILE));
						tooltip = "You are working on files outside of tracked repositories for SolmeRix.";
						actualText = "Private";
					} else if ((authState == AuthResult.OFFLINE_AUTHORIZED || authState == AuthResult.ONLINE_AUTHORIZED)
							&& (clientStatus == TaskClientStatus.noTask
							|| activeTask == null || activeTask.name == null)) {
						taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_NO_TASK));
						actualText = "No Task";
						tooltip = createTooltipText();
					} else if ((authState != AuthResult.OFFLINE_AUTHORIZED && authState != AuthResult.ONLINE_AUTHORIZED)) {
						taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_CONNECT));
						actualText = "Connect";
						tooltip = createTooltipText();
					} else if (clientStatus == TaskClientStatus.activeTask) {
						taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_ACTIVE_TASK));
						actualText = "Active";
						tooltip = createTooltipText();
					} else {
						taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_PAUSED_TASK));
						actualText = "Paused";
						tooltip = createTooltipText();
					}
				} else {
					// Any connection state other than CONNECTED ends here, whatever the auth or
					// task state.
					taskIcon.setImage(CodeInsightsCore.getDefault().getImage(CodeInsightsCore.ICON_NO_DAEMON));
					tooltip = "The daemon is not running; it will be automatically started when needed.";
					actualText = "Idle";
				}
				
				taskIcon.setToolTipText(tooltip);
				taskLabel.setToolTipText(tooltip);
				
				taskIcon.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
				taskLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
				
				// One listener serves both widgets; a click only sends an ActiveTaskRequestMessage
				// and changes nothing locally.
				MouseAdapter ma = new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						EventsHandler.forContext(CodeInsightsCore.GLOBAL_CONTEXT).sendMessage(new ActiveTaskRequestMessage());
					}
				};
				
				taskIcon.addMouseListener(ma);
				taskLabel.addMouseListener(ma);

				// The status line layout takes explicit hints; the height is at least 16, so a
				// computed height of 14 becomes 16.
				StatusLineLayoutData layoutData = new StatusLineLayoutData();
				Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT);
				layoutData.widthHint = size.x;
				layoutData.heightHint = Math.max(16, size.y);
				setLayoutData(layoutData);

				taskLabel.setText(actualText);
			}
    		
    	}
    	
    	/**
    	 * Runs on the UI thread; getParent() is null when the contribution is not in a manager,
    	 * and then nothing happens.
    	 */
    	private void updateStatus() {
	        Display.getDefault().asyncExec(() -> {
	            IContributionManager parent = getParent();
	            if (parent != null) {
	            	parent.update(true);
	            }
	        });
    	}
    	
    	/**
    	 * The Task line is always present. The Project and Logged in lines appear only when that
    	 * data is known. The last line holds the daemon version if one was reported, plus the
    	 * backend state. With no task, project, user or version, and authState
    	 * OFFLINE_NOT_AUTHORIZED, the result is "Task: No active task!\nDaemon: No backend
    	 * connection!".
    	 */
    	private String createTooltipText() {
    		StringBuilder sb = new StringBuilder();
			
			sb.append("Task: ");
			sb.append(activeTask != null && activeTask.name != null  ? activeTask.name : "No active task!");
			sb.append("\n");
			if (taskProject != null) {
				sb.append("Project: " + taskProject.name);
				sb.append("\n");
			}
			if ((userInfo != null && (userInfo.email != null || userInfo.name != null))) {
				String email = userInfo.email;
				String name = userInfo.name;
				sb.append("Logged in as: ");
				// Email is preferred and name is the fallback. The condition above guarantees that at
				// least one of them is non-null.
				sb.append(email != null ? email : name);
				sb.append("\n");
			}
			sb.append("Daemon");
			sb.append(daemonVersion != null ? " (v" + daemonVersion + "): " : ": ");
			// Both OFFLINE states give the same text; an enum value not listed here appends
			// nothing after the colon.
			switch (authState) {
			case OFFLINE_AUTHORIZED:
			case OFFLINE_NOT_AUTHORIZED:
				sb.append("No backend connection!");
				break;
			case ONLINE_NOT_AUTHORIZED:
				sb.append("Not logged in!");
				break;
			case ONLINE_AUTHORIZED:
				sb.append("Connected");
				break;
			}
			return sb.toString();
    	}
    	
    }

}
