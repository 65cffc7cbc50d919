/*
 * Groups nested messaging types; the nested handler has a single no-argument callback.
 */
package net.ixralia.hornetq.client;

public class MQ {

	/**
	 * Called once the connection is up.
	 */
	public interface IMQConnectHandler {
		void connected();
	}
}
