/*
 * Contract for forwarding OOPMessages of one topic through Vert.x.
 */
package net.ixralia.hornetq.client.vertx;

import io.vertx.core.Vertx;

import net.ixralia.hornetq.client.OOPMessage;

public interface IMessageForwarder {

	String getTopic();

	void forward(Vertx vertx, OOPMessage msg);
}
