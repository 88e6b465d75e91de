/*
 * Stand-in for the SolmeRix daemon, the separate program that the core downloads, starts and talks
 * to over WebSocket. It is not the real daemon: it speaks the core's protocol on a free localhost
 * port, writes the runtime file, logs what the IDEs send, and keeps the active task and the auth
 * state in memory.
 */
package com.solmerix.hq.stubs;

import com.solmerix.hq.messages.ActiveTaskResponseMessage;
import com.solmerix.hq.messages.AuthRequestRequestMessage;
import com.solmerix.hq.messages.CheckConnResponseMessage;
import com.solmerix.hq.messages.ConnectionResponseMessage;
import com.solmerix.hq.messages.EndTaskResponseMessage;
import com.solmerix.hq.messages.GetTaskRequestMessage;
import com.solmerix.hq.messages.Message;
import com.solmerix.hq.messages.MessageType;
import com.solmerix.hq.messages.SetTaskMessage;
import com.solmerix.hq.messages.ShutdownResponseMessage;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;
import com.solmerix.hq.model.identifiers.TaskID;
import com.solmerix.hq.utils.JsonUtil;
import com.genuitec.gson.Gson;
import com.genuitec.gson.JsonElement;
import com.genuitec.gson.JsonObject;
import com.genuitec.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DaemonStub extends WebSocketServer {

	private final Gson gson = JsonUtil.createGson();
	private final Path installDir;
	private final Path runtimeFile;
	private final String version;
	private final ProjectInfo[] projects;
	private final ProjectTaskMode taskMode;
	private final List<Task.TaskReference> previousTasks = new ArrayList<>();
	private Task.TaskReference activeTask;
	private AuthResult authState = AuthResult.ONLINE_NOT_AUTHORIZED;
	private boolean taskAsked;

	/**
	 * Started by the launcher script with the install folder; settings come from
	 * configuration/config.ini in it.
	 */
	public static void main(String[] args) throws Exception {
		Path installDir = Paths.get(args[0]).toAbsolutePath();
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(installDir.resolve("configuration/config.ini").toFile())) {
			config.load(in);
		}
		new DaemonStub(installDir, config).start();
	}

	DaemonStub(Path installDir, Properties config) throws IOException {
		super(new InetSocketAddress("localhost", 0));
		this.installDir = installDir;
		this.runtimeFile = installDir.resolveSibling(".runtime");
		this.version = Files.readAllLines(installDir.resolve("version")).get(0).trim();
		this.taskMode = ProjectTaskMode.byName(config.getProperty("taskMode"));
		List<ProjectInfo> suggested = new ArrayList<>();
		for (String key : new java.util.TreeSet<>(config.stringPropertyNames())) {
			if (key.startsWith("project.")) {
				suggested.add(new ProjectInfo(key.substring("project.".length()), config.getProperty(key), taskMode, List.of(), 1L));
			}
		}
		this.projects = suggested.toArray(new ProjectInfo[0]);
		setReuseAddr(true);
	}

	@Override
	public void onStart() {
		Properties runtime = new Properties();
		runtime.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
		runtime.setProperty("port", String.valueOf(getPort()));
		runtime.setProperty("secured", "false");
		try {
			Path tmp = Files.createTempFile(installDir.getParent(), ".runtime", null);
			try (var out = Files.newOutputStream(tmp)) {
				runtime.store(out, "daemon stand-in");
			}
			Files.move(tmp, runtimeFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		log("started version=" + version + " port=" + getPort() + " jvm=" + ManagementFactory.getRuntimeMXBean().getInputArguments());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		log("error " + ex);
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String text) {
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		String type = json.has("type") ? json.get("type").getAsString() : "";
		String action = json.has("action") ? json.get("action").getAsString() : "";
		switch (type + "/" + action) {
		case "setup/connect" -> {
			String ide = string(json, "clientIDE");
			log("connect ide=" + ide + " pid=" + string(json, "clientPID") + " workspace=" + string(json, "workspace")
					+ " backend=" + string(json, "backendURL") + " proxy=" + proxy(json.get("proxySettings")));
			if (json.has("authState") && !json.get("authState").isJsonNull()) {
				authState = AuthResult.valueOf(json.get("authState").getAsString());
			}
			send(conn, new ConnectionResponseMessage(ConnectionResponseMessage.ConnectionResult.accepted, authState, version));
			if (!"auxiliary".equals(ide) && !isAuthorized()) {
				send(conn, new AuthRequestRequestMessage());
			}
		}
		case "service/checkConnRequest" -> send(conn, new CheckConnResponseMessage(authState, null));
		case "service/trackEvent" -> {
			log("trackEvent file=" + string(json, "file") + " fileType=" + string(json, "fileType") + " event=" + string(json, "event"));
			if (activeTask == null && !taskAsked) {
				taskAsked = true;
				send(conn, new GetTaskRequestMessage(taskMode, null, null, previousTasks(), projects));
			}
		}
		case "service/activeTask" -> send(conn, new ActiveTaskResponseMessage(activeTask, previousTasks(), projects,
				activeTask != null ? TaskClientStatus.activeTask : TaskClientStatus.noTask, taskMode));
		case "service/getTaskResponse" -> {
			Task.TaskReference chosen = gson.fromJson(json.get("activeTask"), Task.TaskReference.class);
			String projectId = string(json, "projectId");
			activeTask = chosen.id != null ? chosen : new Task.TaskReference(TaskID.generateNew(), chosen.name);
			previousTasks.remove(activeTask);
			previousTasks.add(0, activeTask);
			log("getTaskResponse name=" + activeTask.name + " project=" + projectId);
			broadcast(new SetTaskMessage(activeTask, findProject(projectId), TaskClientStatus.activeTask));
		}
		case "service/endTask" -> {
			String name = activeTask != null ? activeTask.name : null;
			log("endTask name=" + name);
			activeTask = null;
			taskAsked = false;
			broadcast(new SetTaskMessage(null, null, TaskClientStatus.noTask));
			send(conn, new EndTaskResponseMessage(name));
		}
		case "auth/authState" -> setAuthState(AuthResult.valueOf(json.get("state").getAsString()));
		case "sso/success" -> setAuthState(string(json, "token") != null ? AuthResult.ONLINE_AUTHORIZED : authState);
		case "service/shutdownRequest" -> send(conn, new ShutdownResponseMessage());
		case "service/shutdown" -> shutdown();
		default -> log("ignored " + type + "/" + action);
		}
	}

	private void setAuthState(AuthResult state) {
		if (state == authState) {
			return;
		}
		authState = state;
		log("authState " + state);
		JsonObject message = new JsonObject();
		message.addProperty("type", MessageType.service.name());
		message.addProperty("action", "authState");
		message.addProperty("state", state.name());
		broadcast(gson.toJson(message));
	}

	private boolean isAuthorized() {
		return authState == AuthResult.ONLINE_AUTHORIZED || authState == AuthResult.OFFLINE_AUTHORIZED;
	}

	private ProjectInfo findProject(String id) {
		for (ProjectInfo project : projects) {
			if (project.id.equals(id)) {
				return project;
			}
		}
		return null;
	}

	private Task.TaskReference[] previousTasks() {
		return previousTasks.toArray(new Task.TaskReference[0]);
	}

	private void shutdown() {
		log("shutdown");
		try {
			Files.deleteIfExists(runtimeFile);
		} catch (IOException e) {
			log("could not remove " + runtimeFile + ": " + e);
		}
		System.exit(0);
	}

	private void send(WebSocket conn, Message message) {
		conn.send(gson.toJson(message));
	}

	private void broadcast(Message message) {
		broadcast(gson.toJson(message));
	}

	/** The proxy the IDE hands on, as type://host:port; its credentials are left out. */
	private static String proxy(JsonElement settings) {
		if (settings == null || settings.isJsonNull()) {
			return "none";
		}
		JsonObject proxy = settings.getAsJsonObject();
		return string(proxy, "proxyType") + "://" + string(proxy, "host") + ":" + string(proxy, "port");
	}

	private static String string(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static void log(String line) {
		System.out.println(LocalDateTime.now() + " " + line);
	}
}
