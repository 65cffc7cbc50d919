/*
 * Holds a JSON body that is fixed at construction; getBody returns that same object, not a copy.
 */
package net.ixralia.hornetq.client;

import io.vertx.core.json.JsonObject;

/**
 * A message relayed by an IMessageForwarder, carried as a Vert.x JsonObject.
 */
public class OOPMessage {
	private final JsonObject body;

	public OOPMessage(JsonObject body) {
		this.body = body;
	}

	public JsonObject getBody() {
		return body;
	}
}
