/*
 * Parses each incoming text frame as a JSON object and dispatches it by its type field and then,
 * for sso, by its action to the callback registered for that action, deserializing the object into
 * the matching message class with Gson. Messages with no type or action are ignored.
 */
package com.solmerix.hq.auth;

import com.solmerix.hq.messages.Message;
import com.solmerix.hq.messages.MessageType;
import com.solmerix.hq.messages.SSOLookupMessage;
import com.solmerix.hq.messages.SSOSuccessMessage;
import com.solmerix.hq.utils.JsonUtil;
import com.genuitec.gson.Gson;
import com.genuitec.gson.JsonObject;
import com.genuitec.gson.JsonParser;

import jakarta.websocket.Session;

import java.util.function.BiConsumer;

public class MessageHandler {

	private Gson gson = JsonUtil.createGson();
	private BiConsumer<Session, SSOSuccessMessage> ssoSuccess;
	private BiConsumer<Session, SSOLookupMessage> ssoLookup;

	public MessageHandler() {
	}

	public void onSsoSuccess(BiConsumer<Session, SSOSuccessMessage> ssoSuccess) {
		this.ssoSuccess = ssoSuccess;
	}

	public void onSsoLookup(BiConsumer<Session, SSOLookupMessage> ssoLookup) {
		this.ssoLookup = ssoLookup;
	}

	/**
	 * Malformed or non-object JSON throws from parseString or getAsJsonObject, and an unknown type
	 * name throws from valueOf; nothing is caught here, so the exception reaches the caller.
	 */
	public void handleMessage(String message, Session client) {
		JsonObject json = JsonParser.parseString(message).getAsJsonObject();
		if (!json.has(Message.TYPE)) {
			return;
		}
		String type = json.get(Message.TYPE).getAsString();
		switch (MessageType.valueOf(type)) {
		case sso: {
			handleSSO(json, client);
			break;
		}
		}
	}

	/**
	 * Each callback must be registered before a message with its action arrives; the parsed object
	 * is deserialized directly rather than reparsing the text.
	 */
	private void handleSSO(JsonObject json, Session client) {
		if (!json.has(Message.ACTION)) {
			return;
		}
		String action = json.get(Message.ACTION).getAsString();
		switch (action) {
		case SSOSuccessMessage.ACTION: {
			ssoSuccess.accept(client, gson.fromJson(json, SSOSuccessMessage.class));
			break;
		}
		case SSOLookupMessage.ACTION: {
			ssoLookup.accept(client, gson.fromJson(json, SSOLookupMessage.class));
			break;
		}
		}
	}
}
