/*
 * Keeps one handler per context that forwards file events to a local daemon over a WebSocket.
 * handleEvent and the delayed task from setEnabled call checkDaemonAndStart, which asks
 * DaemonHandler for a port and secured flag and hands them to connect. connect installs the
 * message callbacks and opens the client; once the socket opens, sendSecret sends the connect
 * request. An accepted reply moves buffered events into the queue, which a background thread
 * drains into TrackEventMessages. disconnect resets the flags so the next checkDaemonAndStart
 * tries again, and arms a watcher that reports NOT_CONNECTED after a minute unless an accepted
 * connection cancels it.
 */
package com.solmerix.hq.events;

import com.solmerix.hq.IConstants;
import com.solmerix.hq.IIDEDescriptor;
import com.solmerix.hq.ILogger;
import com.solmerix.hq.IParticipant;
import com.solmerix.hq.ParticipantService;
import com.solmerix.hq.auth.AuthenticationService;
import com.solmerix.hq.daemon.DaemonHandler;
import com.solmerix.hq.messages.AuthStateMessage;
import com.solmerix.hq.messages.CheckConnRequestMessage;
import com.solmerix.hq.messages.ConnectRequestMessage;
import com.solmerix.hq.messages.ConnectionResponseMessage;
import com.solmerix.hq.messages.EndTaskRequestMessage;
import com.solmerix.hq.messages.GetTaskResponseMessage;
import com.solmerix.hq.messages.Message;
import com.solmerix.hq.messages.MessageHandler;
import com.solmerix.hq.messages.TrackEventMessage;
import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.DaemonConnectionEvent;
import com.solmerix.hq.model.DaemonConnectionState;
import com.solmerix.hq.model.EventType;
import com.solmerix.hq.model.FileType;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.model.UserInfo;
import com.solmerix.hq.model.identifiers.WorkspaceID;
import com.solmerix.hq.system.SystemSetupService;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.JsonUtil;
import com.solmerix.hq.utils.Pair;
import com.genuitec.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class EventsHandler {

	/**
	 * Holds the file as a URI string taken when the event is built, so it serializes as text.
	 */
	private final static class Event {
		private final String file;
		private final FileType fileType;
		private final EventType eventType;

		Event(File source, FileType fileType, EventType eventType) {
			this.file = source.toURI().toString();
			this.fileType = fileType;
			this.eventType = eventType;
		}
	}
	
	public interface IConnectionListener {
		void connectionStateChanged(DaemonConnectionEvent state);
	}

	public interface ITaskListener {
		void activeTaskChanged(Task.TaskReference task, ProjectInfo projectInfo, TaskClientStatus status);
	}
	
	/**
	 * Armed by disconnect and cancelled when a connection is accepted; run returns early when
	 * isCanceled reports true, so listeners hear NOT_CONNECTED only after the 60000 ms (60 s)
	 * delay passes uncancelled.
	 */
	private final class ConnectionWatcher extends DeferrableTask {
		
		private static final long TIMEOUT = 60000;
		
		protected void run() {
			if (isCanceled()) {
				return;
			}
			synchronized (connectionListeners) {
				for (IConnectionListener next : connectionListeners) {
					next.connectionStateChanged(new DaemonConnectionEvent(DaemonConnectionState.NOT_CONNECTED));
				}
			}
		}

		void trigger() {
			schedule(TIMEOUT);
		}
		
	}

	/**
	 * One handler per context object, created on first request. The weak keys let an entry
	 * disappear once its context is no longer strongly reachable elsewhere.
	 */
	private static final Map<Object, EventsHandler> contextInstances = new WeakHashMap<>();
	
	public static EventsHandler forContext(Object context) {
		return contextInstances.computeIfAbsent(context, (key) -> {
			return new EventsHandler(context);
		});
	}

	private static final Gson gson = JsonUtil.createGson();

	/**
	 * Filled only while connected and accepted, and drained by the single Events-Handler thread.
	 */
	private final BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * Holds events that arrive before the daemon accepts the connection; guarded by its own
	 * monitor.
	 */
	private final List<Event> eventQueueBuffer = new ArrayList<Event>();
	private final List<IConnectionListener> connectionListeners = new ArrayList<>();
	private final List<ITaskListener> taskListeners = new ArrayList<>();
	private Thread eventThread;
	private WebSocketClient connection;
	private MessageHandler messageHandler;
	/**
	 * True means the next checkDaemonAndStart may start an attach. It is cleared when an attempt
	 * starts and set again by disconnect.
	 */
	private boolean tryAttachToDaemon = true;
	private boolean isConnectedAndAccepted = false;
	private boolean isEnabled = false;
	private final IParticipant participant;
	private final DaemonHandler daemonHandler;
	private final ConnectionWatcher connectionWatcher;
	private final AuthenticationService authService;
	private final SystemSetupService systemSetupService;
	private final Object mutex = new Object();

	/**
	 * The auth callbacks forward SSO and auth-state messages through sendMessage, which drops them
	 * while there is no connection. The participant is registered as the first connection
	 * listener.
	 */
	private EventsHandler(Object context) {
		this.participant = ParticipantService.INSTANCE.getParticipant(context);
		this.authService = AuthenticationService.forContext(context);
		this.authService.onSsoSuccess((message) -> {
			sendMessage(message);
		});
		this.authService.addAuthListener((state, details) -> {
			sendMessage(new AuthStateMessage(state, details));
		});
		this.systemSetupService = SystemSetupService.forContext(context);
		this.daemonHandler = new DaemonHandler(context);
		this.connectionWatcher = new ConnectionWatcher();
		addConnectionListener(participant);
	}
	
	/**
	 * Each call may start an attach. Before acceptance the event is buffered rather than queued,
	 * so it is not sent down a socket that has not finished its handshake.
	 */
	synchronized public void handleEvent(File file, FileType fileType, EventType eventType) {
		checkDaemonAndStart();
		final Event event = new Event(file, fileType, eventType);
		if (isConnectedAndAccepted) {
			eventQueue.offer(event);
		} else {
			synchronized (eventQueueBuffer) {
				eventQueueBuffer.add(event);
			}
		}
	}

	/**
	 * Serializes with the shared Gson instance; when connection is null the message is silently
	 * discarded.
	 */
	synchronized public void sendMessage(Message message) {
		if (connection != null) {
			connection.send(gson.toJson(message));
		}
	}

	public void addConnectionListener(IConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(IConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}

	public void addTaskListener(ITaskListener listener) {
		synchronized (taskListeners) {
			taskListeners.add(listener);
		}
	}

	public void removeTaskListener(ITaskListener listener) {
		synchronized (taskListeners) {
			taskListeners.remove(listener);
		}
	}

	/**
	 * Only a change of value takes effect. Enabling schedules an attach 5000 ms later; disabling
	 * only stops future attaches and leaves an existing connection open.
	 */
	public void setEnabled(boolean enabled) {
		if (isEnabled == enabled) {
			return;
		}
		isEnabled = enabled;
		if (isEnabled) {
			new DeferrableTask() {

				@Override
				protected void run() {
					checkDaemonAndStart();
				}
				
			}.schedule(5000);
		}
	}

	synchronized public void checkDaemonAndStart() {
		if (!isEnabled) {
			return;
		}
		if (tryAttachToDaemon) {
			tryAttachToDaemon = false;
			// The callback returns a future that connect completes with null on success or with an
			// error text on failure.
			daemonHandler.handle((portAndSecured) -> {
				return connect(portAndSecured);
			});
		}
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	private void handleEvent(Event e) {
		sendEvent(e);
	}

	/**
	 * Completes the returned future once, with whichever comes first: null on acceptance, a
	 * rejection text, or the timeout text.
	 */
	synchronized private CompletableFuture<String> connect(Pair<String, Boolean> portAndSecured) {
		// Lets the timeout task tell whether the daemon answered at all.
		AtomicReference<Boolean> resolved = new AtomicReference<>(false);
		CompletableFuture<String> stateFuture = new CompletableFuture<String>();

		// No port means no daemon; disconnect sets tryAttachToDaemon again so a later event
		// retries.
		if (portAndSecured.a == null) {
			disconnect();
			stateFuture.complete(null);
			return stateFuture;
		}

		// A fresh handler per attempt replaces the previous one, and getMessageHandler returns
		// whichever is current.
		messageHandler = new MessageHandler();
		messageHandler.onConnect((message) -> {
			if (message.result == ConnectionResponseMessage.ConnectionResult.accepted) {
				isConnectedAndAccepted = true;
				sendMessage(new CheckConnRequestMessage());
				connectionWatcher.cancel();
				synchronized (eventQueueBuffer) {
					if (!eventQueueBuffer.isEmpty()) {
						// The move into the queue runs as a deferred task, taking the buffer lock
						// again so that events added in the meantime are not lost.
						DeferrableTask.schedule(() -> {
							synchronized (eventQueueBuffer) {
								eventQueueBuffer.forEach((cachedEvent) -> {
									eventQueue.add(cachedEvent);
								});
								eventQueueBuffer.clear();
							}
						});
					}
				}
				synchronized (connectionListeners) {
					UserInfo userInfo = authService.getUserInfo().orElse(null);
					for (IConnectionListener next : connectionListeners) {
						next.connectionStateChanged(new DaemonConnectionEvent(DaemonConnectionState.CONNECTED,
								message.daemonVersion, userInfo));
					}
				}
				// The thread is created only once per handler and outlives reconnects. Items it
				// takes while connection is null are passed to sendMessage, which discards them.
				if (eventThread == null) {
					synchronized (mutex) {
						eventThread = new Thread("Events-Handler") {
							public void run() {
								while (true) {
									try {
										// take blocks until an event exists; interruption ends the
										// loop, while any other exception is logged and the loop
										// continues.
										handleEvent(eventQueue.take());
									} catch (InterruptedException e) {
										break;
									} catch (Exception e) {
										logger().log(e);
									}
								}
							}
						};
						eventThread.setDaemon(true);
						eventThread.start();
					}
				}
				resolved.set(true);
				stateFuture.complete(null);
			} else {
				// A rejected request drops the connection state and reports the reason through the
				// future.
				disconnect();
				resolved.set(true);
				stateFuture.complete("Daemon did not accept connection request from IDE.");
			}
		});
		// Identical to onGetTask except for the final true argument. Headless participants ignore
		// it, and a null response sends nothing.
		messageHandler.onActiveTask((message) -> {
			if (participant.isHeadless()) {
				return;
			}
			participant
					.getTask(message.taskMode, message.activeTask, message.previousTasks, message.suggestedProjects, true)
					.thenAccept((taskResp) -> {
						if (taskResp != null) {
							sendTask(taskResp);
						}
					});
		});
		messageHandler.onGetTask((message) -> {
			if (participant.isHeadless()) {
				return;
			}
			participant
					.getTask(message.taskMode, message.activeTask, message.previousTasks, message.suggestedProjects, false)
					.thenAccept((taskResp) -> {
						if (taskResp != null) {
							sendTask(taskResp);
						}
					});
		});
		messageHandler.onSetTask((message) -> {
			if (participant.isHeadless()) {
				return;
			}
			TaskClientStatus status = message.clientStatus;
			// When the daemon omits the status, it is inferred: a non-null task gives activeTask,
			// a null task gives noTask.
			if (status == null) {
				status = message.task != null ? TaskClientStatus.activeTask : TaskClientStatus.noTask;
			}
			participant.setTask(message.task, status);
			synchronized (taskListeners) {
				for (ITaskListener l : taskListeners) {
					l.activeTaskChanged(message.task, message.projectInfo, status);
				}
			}
		});
		messageHandler.onAuthState((message) -> {
			authService.onAuthStateChanged(message.state);
		});
		messageHandler.onAuthRequest((message) -> {
			participant.askAuth(null);
		});

		// The callbacks are installed before connecting, so the first reply after onOpen already
		// has a handler.
		connection = createClient(portAndSecured);
		connection.connect();
		tryAttachToDaemon = false;

		// If no accept or reject arrives within 15000 ms, the future completes with an error.
		// complete has no effect on a future that is already complete, so a late timeout cannot
		// override an earlier result.
		DeferrableTask successTimeoutTask = new DeferrableTask() {

			@Override
			protected void run() {
				if (!resolved.get()) {
					stateFuture.complete("Could not connect to daemon after 15 seconds.");
				}
			}

		};

		successTimeoutTask.schedule(15000);

		return stateFuture;

	}

	/**
	 * Only drops the reference, without closing the client, then arms the watcher and notifies
	 * DISCONNECTED. It is reached from connect, from a rejection, and from the client's onError
	 * and onClose.
	 */
	synchronized private void disconnect() {
		connection = null;
		tryAttachToDaemon = true;
		isConnectedAndAccepted = false;
		connectionWatcher.trigger();
		synchronized (connectionListeners) {
			for (IConnectionListener next : connectionListeners) {
				next.connectionStateChanged(new DaemonConnectionEvent(DaemonConnectionState.DISCONNECTED));
			}
		}
	}

	private WebSocketClient createClient(Pair<String, Boolean> portAndSecured) {

		String port = portAndSecured.a;
		boolean secured = portAndSecured.b;

		// onMessage reads the messageHandler field when each message arrives, so it uses whichever
		// handler is current at that moment.
		return new DaemonHandler.DaemonWebSocketClient(port, secured, participant) {

			@Override
			public void onOpen(ServerHandshake serverHandshake) {
				sendSecret();
			}

			@Override
			public void onMessage(String message) {
				messageHandler.handleMessage(message);
			}

			@Override
			public void onError(Exception e) {
				disconnect();
				logger().log(e);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				disconnect();
			}

		};

	}

	private void sendSecret() {
		IIDEDescriptor ideDescriptor = participant.getIDEDescriptor();
		Optional<String> systemURL = systemSetupService.getIntelUrl();
		// URL precedence is the system property, then the environment variable of the same name,
		// then the setup service. For example, with only the setup URL present, that URL is logged
		// and used.
		String overrideURL = System.getProperty(IConstants.PROP_BASE_URL, System.getenv(IConstants.PROP_BASE_URL));
		String backendURL = null;
		if (overrideURL != null) {
			logger().log("SolmeRix backend URL overridden to ["+overrideURL+"], was "+systemURL);
			backendURL = overrideURL;
		} else if (systemURL.isPresent()) {
			logger().log("SolmeRix backend URL is ["+systemURL.get()+"]");
			backendURL = systemURL.get();
		} else {
			// Without any URL, an interactive participant that is not in dev mode sends no connect
			// request, so connect's future ends with the 15-second timeout text. Headless or
			// dev-mode participants continue with a null backend URL.
			if (!participant.isHeadless() && !participant.isDevMode()) {
				logger().log("SolmeRix backend URL is not available, unable to initialize HQ Daemon.");
				return;
			}
		}
		AuthResult authState = authService.getAuthState();
		// Absent optionals become null fields in the details sent to the daemon.
		AuthDetails authDetails = new AuthDetails(authService.getToken().orElse(null), authService.getCtgid().orElse(null), authService.getSaasToken().orElse(null));
		ProxySettings proxy = participant.detectProxy(backendURL).orElse(null);

		Message connectMessage = new ConnectRequestMessage("1234", ideDescriptor.getIDE(), ideDescriptor.getPID(),
				new WorkspaceID(ideDescriptor.getWorkspaceHash()), backendURL, authState, authDetails, proxy);
		sendMessage(connectMessage);
	}

	private void sendEvent(Event e) {
		Message eventMessage = new TrackEventMessage(e.file, e.fileType, e.eventType);
		sendMessage(eventMessage);
	}

	private void sendTask(Pair<Task.TaskReference, String> taskData) {
		Message msg;
		// A null task reference turns the reply into an end-task request instead of a task
		// response.
		if (taskData.a != null) {
			msg = new GetTaskResponseMessage(taskData);
		} else {
			msg = new EndTaskRequestMessage();
		}
		sendMessage(msg);
	}

	private ILogger logger() {
		return participant.getLogger();
	}

}
