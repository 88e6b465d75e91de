/*
 * Pins MessageHandler's routing and serialisation. Incoming text is parsed for its type and
 * action, and each known pair goes to the single callback registered for it. The first test
 * registers a recorder for every route and checks that each message reaches exactly its own. The
 * second test turns two outgoing message objects into JSON and checks their type, action and
 * payload.
 */
package com.solmerix.hq.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.utils.Pair;
import com.genuitec.gson.JsonObject;
import com.genuitec.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class MessageHandlerTest {

	@Test
	void eachRoutedTypeAndActionReachesItsCallback() {
		MessageHandler handler = new MessageHandler();
		List<String> reached = new ArrayList<>();
		// Each callback records its route name and the action it saw, such as
		// "preShutdown:shutdownResponse".
		Function<String, Consumer<Message>> on = name -> m -> reached.add(name + ":" + m.action);
		handler.onConnect(on.apply("connect")::accept);
		handler.onProxyData(on.apply("proxy")::accept);
		handler.onGetTask(on.apply("getTask")::accept);
		handler.onSetTask(on.apply("setTask")::accept);
		handler.onActiveTask(on.apply("activeTask")::accept);
		handler.onEndTask(on.apply("endTask")::accept);
		handler.onGetClients(on.apply("getClients")::accept);
		handler.onGetProjects(on.apply("getProjects")::accept);
		handler.onProject(on.apply("project")::accept);
		handler.onAuthState(on.apply("authState")::accept);
		handler.onAuthRequest(on.apply("requestAuth")::accept);
		handler.onDelegate(on.apply("delegate")::accept);
		handler.onGlobalSetting(on.apply("globalSetting")::accept);
		handler.onInitRepo(on.apply("initRepo")::accept);
		handler.onGenerateProject(on.apply("generateProject")::accept);
		handler.onPreShutdown(on.apply("preShutdown")::accept);
		handler.onCheckConnection(on.apply("checkConnection")::accept);
		handler.onSyncRepos(on.apply("syncRepos")::accept);

		// Only connect and proxy use the setup type; all other routes use service. Several action
		// names differ from their routes, such as checkConnResponse for checkConnection.
		String[][] sent = { { "setup", "authenticated" }, { "setup", "proxy" }, { "service", "getTask" },
				{ "service", "setTask" }, { "service", "activeTaskResponse" }, { "service", "endTaskResponse" },
				{ "service", "getClientsResponse" }, { "service", "getProjectsResponse" }, { "service", "projectResponse" },
				{ "service", "authState" }, { "service", "requestAuth" }, { "service", "delegateResponse" },
				{ "service", "globalSettingResponse" }, { "service", "initRepoResponse" },
				{ "service", "generateProjectResponse" }, { "service", "shutdownResponse" },
				{ "service", "checkConnResponse" }, { "service", "syncReposResponse" } };
		for (String[] message : sent) {
			handler.handleMessage("{\"type\":\"" + message[0] + "\",\"action\":\"" + message[1] + "\"}");
		}
		// The list follows the sending order and has exactly 18 entries, so each message reached
		// one callback and none reached two.
		assertEquals(List.of("connect:authenticated", "proxy:proxy", "getTask:getTask", "setTask:setTask",
				"activeTask:activeTaskResponse", "endTask:endTaskResponse", "getClients:getClientsResponse",
				"getProjects:getProjectsResponse", "project:projectResponse", "authState:authState",
				"requestAuth:requestAuth", "delegate:delegateResponse", "globalSetting:globalSettingResponse",
				"initRepo:initRepoResponse", "generateProject:generateProjectResponse", "preShutdown:shutdownResponse",
				"checkConnection:checkConnResponse", "syncRepos:syncReposResponse"), reached);

		// no type, an unrouted type, or an action of the wrong type reach nothing
		handler.handleMessage("{\"action\":\"getTask\"}");
		handler.handleMessage("{\"type\":\"sso\",\"action\":\"getTask\"}");
		handler.handleMessage("{\"type\":\"setup\",\"action\":\"getTask\"}");
		// The count stays at 18: a message with no type, one with the sso type, and a service
		// action sent under setup are all dropped quietly.
		assertEquals(18, reached.size());
		// An unknown type makes handleMessage throw, whereas a known but unrouted type is ignored.
		assertThrows(IllegalArgumentException.class, () -> handler.handleMessage("{\"type\":\"unknown\",\"action\":\"getTask\"}"));
	}

	@Test
	void serialisationKeepsTypeActionAndFields() {
		MessageHandler handler = new MessageHandler();
		// Auth state messages go out under the auth type, not service.
		JsonObject auth = JsonParser.parseString(handler.createMessage(new AuthStateMessage(AuthResult.ONLINE_AUTHORIZED, null))).getAsJsonObject();
		assertEquals("auth", auth.get("type").getAsString());
		assertEquals("authState", auth.get("action").getAsString());

		Task.TaskReference ref = Task.TaskReference.createNewRef("Fix login");
		JsonObject task = JsonParser.parseString(handler.createMessage(new GetTaskResponseMessage(Pair.makePair(ref, "p1")))).getAsJsonObject();
		assertEquals("service", task.get("type").getAsString());
		assertEquals("getTaskResponse", task.get("action").getAsString());
		// These are checked as substrings of the whole JSON, so the test does not fix which field
		// holds the id, the name or the project.
		assertTrue(task.toString().contains(ref.id.get()));
		assertTrue(task.toString().contains("Fix login"));
		assertTrue(task.toString().contains("p1"));
	}
}
