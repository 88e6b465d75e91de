/*
 * Routes incoming JSON text to callbacks and turns outgoing message objects into JSON. Callers
 * register at most one consumer per message kind through the on setters, then pass each received
 * string to handleMessage. handleMessage reads the type field to pick the setup or service branch,
 * and that branch reads the action field to pick the message class. The JSON is then read into
 * that class with the shared Gson instance and handed to the registered consumer. A kind with no
 * consumer is dropped without being read.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.utils.JsonUtil;
import com.genuitec.gson.Gson;
import com.genuitec.gson.JsonObject;
import com.genuitec.gson.JsonParser;

import java.util.function.Consumer;

public class MessageHandler {

  /**
   * createMessage and every handler branch share this instance, so outgoing and incoming messages
   * go through the same Gson configuration.
   */
  private Gson gson = JsonUtil.createGson();
  /**
   * Each consumer field starts null and stays null until its setter is called, and a null field
   * makes the matching branch skip the message.
   */
  private Consumer<ConnectionResponseMessage> connect;
  private Consumer<GetTaskRequestMessage> getTask;
  private Consumer<SetTaskMessage> setTask;
  private Consumer<AuthStateMessage> authState;
  private Consumer<AuthRequestRequestMessage> authRequest;
  private Consumer<DelegateResponseMessage> delegate;
  private Consumer<ActiveTaskResponseMessage> activeTask;
  private Consumer<EndTaskResponseMessage> endTask;
  private Consumer<ProjectResponseMessage> project;
  private Consumer<GlobalSettingResponseMessage> globalSetting;
  private Consumer<GetClientsResponseMessage> getClients;
  private Consumer<GetProjectsResponseMessage> getProjects;
  private Consumer<GenerateProjectResponseMessage> generateProject;
  private Consumer<InitRepoResponseMessage> initRepo;
  private Consumer<ShutdownResponseMessage> preShutdown;
  private Consumer<CheckConnResponseMessage> checkConnection;
  private Consumer<ProxyMessage> proxyData;
  private Consumer<SyncReposResponseMessage> syncRepos;

  /**
   * Each setter replaces any consumer set earlier for its kind, so only the last one registered
   * receives messages; passing null turns that kind off again.
   */
  public void onConnect(Consumer<ConnectionResponseMessage> connect) {
    this.connect = connect;
  }

  public void onGetTask(Consumer<GetTaskRequestMessage> getTask) {
    this.getTask = getTask;
  }

  public void onSetTask(Consumer<SetTaskMessage> setTask) {
    this.setTask = setTask;
  }

  public void onDelegate(Consumer<DelegateResponseMessage> delegate) {
    this.delegate = delegate;
  }

  public void onActiveTask(Consumer<ActiveTaskResponseMessage> activeTask) {
    this.activeTask = activeTask;
  }

  public void onEndTask(Consumer<EndTaskResponseMessage> endTask) {
    this.endTask = endTask;
  }

  public void onProject(Consumer<ProjectResponseMessage> project) {
    this.project = project;
  }

  public void onGlobalSetting(Consumer<GlobalSettingResponseMessage> globalSetting) {
    this.globalSetting = globalSetting;
  }

  public void onGetClients(Consumer<GetClientsResponseMessage> getClients) {
    this.getClients = getClients;
  }

  public void onGetProjects(Consumer<GetProjectsResponseMessage> getProjects) {
    this.getProjects = getProjects;
  }

  public void onGenerateProject(Consumer<GenerateProjectResponseMessage> generateProject) {
    this.generateProject = generateProject;
  }

  public void onInitRepo(Consumer<InitRepoResponseMessage> initRepo) {
    this.initRepo = initRepo;
  }

  public void onAuthState(Consumer<AuthStateMessage> authState) {
    this.authState = authState;
  }

  public void onPreShutdown(Consumer<ShutdownResponseMessage> preShutdown) {
    this.preShutdown = preShutdown;
  }

  public void onCheckConnection(Consumer<CheckConnResponseMessage> checkConnection) {
    this.checkConnection = checkConnection;
  }

  public void onProxyData(Consumer<ProxyMessage> proxyData) {
    this.proxyData = proxyData;
  }

  public void onSyncRepos(Consumer<SyncReposResponseMessage> syncRepos) {
    this.syncRepos = syncRepos;
  }

  public void onAuthRequest(Consumer<AuthRequestRequestMessage> authRequest) {
    this.authRequest = authRequest;
  }

  public void handleMessage(String message) {
    // Malformed text makes the Gson parser throw, and valid JSON that is not an object makes
    // getAsJsonObject throw; neither is caught here, so the exception reaches the caller.
    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
    // A message with no type field is ignored rather than treated as an error.
    if (!json.has(Message.TYPE)) {
      return;
    }

    String type = json.get(Message.TYPE).getAsString();

    // valueOf needs the exact, case-sensitive name of a MessageType constant, and any other string
    // throws IllegalArgumentException back to the caller. For example, a type of "service" reaches
    // handleService, while "sso" or "auth" fall to the default branch and are dropped.
    switch (MessageType.valueOf(type)) {
      case setup:
        handleSetup(json);
        break;
      case service:
        handleService(json);
        break;
      default:
        // Ignore
    }
  }

  /**
   * Serializes any Message subclass with the same Gson instance that handleMessage uses for
   * reading.
   */
  public String createMessage(Message message) {
    return gson.toJson(message);
  }

  /**
   * Setup messages also need an action field; a message without one is ignored.
   */
  private void handleSetup(JsonObject json) {
    if (!json.has(Message.ACTION)) {
      return;
    }

    String action = json.get(Message.ACTION).getAsString();

    // Only the connection response and proxy actions are handled; any other setup action falls
    // through every case and is dropped.
    switch (action) {
      case ConnectionResponseMessage.ACTION -> {
        if (connect != null) {
          // Gson reads the whole object, including its type and action fields, into the message
          // class, and the result goes straight to the consumer on the calling thread.
          connect.accept(gson.fromJson(json, ConnectionResponseMessage.class));
        }
      }
      case ProxyMessage.ACTION -> {
        if (proxyData != null) {
          proxyData.accept(gson.fromJson(json, ProxyMessage.class));
        }
      }
    }
  }

  /**
   * Handles service messages; each action is the ACTION of the class its message is read into.
   */
  private void handleService(JsonObject json) {
    // As in handleSetup, a missing action field ends handling without error.
    if (!json.has(Message.ACTION)) {
      return;
    }

    String action = json.get(Message.ACTION).getAsString();

    // The case labels must be distinct constant strings, so no two of these message classes can
    // share an ACTION value. For example, an action of "setTask" builds a SetTaskMessage and
    // passes it to the consumer given to onSetTask, and an action with no matching case is
    // dropped.
    switch (action) {
      case GetTaskRequestMessage.ACTION -> {
        if (getTask != null) {
          getTask.accept(gson.fromJson(json, GetTaskRequestMessage.class));
        }
      }
      case SetTaskMessage.ACTION -> {
        if (setTask != null) {
          setTask.accept(gson.fromJson(json, SetTaskMessage.class));
        }
      }
      case ActiveTaskResponseMessage.ACTION -> {
        if (activeTask != null) {
          activeTask.accept(gson.fromJson(json, ActiveTaskResponseMessage.class));
        }
      }
      case EndTaskResponseMessage.ACTION -> {
        if (endTask != null) {
          endTask.accept(gson.fromJson(json, EndTaskResponseMessage.class));
        }
      }
      case GetClientsResponseMessage.ACTION -> {
        if (getClients != null) {
          getClients.accept(gson.fromJson(json, GetClientsResponseMessage.class));
        }
      }
      case GetProjectsResponseMessage.ACTION -> {
        if (getProjects != null) {
          getProjects.accept(gson.fromJson(json, GetProjectsResponseMessage.class));
        }
      }
      case ProjectResponseMessage.ACTION -> {
        if (project != null) {
          project.accept(gson.fromJson(json, ProjectResponseMessage.class));
        }
      }
      case AuthStateMessage.ACTION -> {
        if (authState != null) {
          authState.accept(gson.fromJson(json, AuthStateMessage.class));
        }
      }
      case AuthRequestRequestMessage.ACTION -> {
        if (authRequest != null) {
          authRequest.accept(gson.fromJson(json, AuthRequestRequestMessage.class));
        }
      }
      case DelegateResponseMessage.ACTION -> {
        if (delegate != null) {
          delegate.accept(gson.fromJson(json, DelegateResponseMessage.class));
        }
      }
      case GlobalSettingResponseMessage.ACTION -> {
        if (globalSetting != null) {
          globalSetting.accept(gson.fromJson(json, GlobalSettingResponseMessage.class));
        }
      }
      case InitRepoResponseMessage.ACTION -> {
        if (initRepo != null) {
          initRepo.accept(gson.fromJson(json, InitRepoResponseMessage.class));
        }
      }
      case GenerateProjectResponseMessage.ACTION -> {
        if (generateProject != null) {
          generateProject.accept(gson.fromJson(json, GenerateProjectResponseMessage.class));
        }
      }
      // This action goes to the consumer set through onPreShutdown.
      case ShutdownResponseMessage.ACTION -> {
        if (preShutdown != null) {
          preShutdown.accept(gson.fromJson(json, ShutdownResponseMessage.class));
        }
      }
      case CheckConnResponseMessage.ACTION -> {
        if (checkConnection != null) {
          checkConnection.accept(gson.fromJson(json, CheckConnResponseMessage.class));
        }
      }
      // The reply's root path list reaches the consumer set through onSyncRepos.
      case SyncReposResponseMessage.ACTION -> {
        if (syncRepos != null) {
          syncRepos.accept(gson.fromJson(json, SyncReposResponseMessage.class));
        }
      }
    }

  }
}
