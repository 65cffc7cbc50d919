/*
 * Wraps a RedisConnection so callers can take it from a completed start future; the reference is
 * set once, at construction.
 */
package net.ixralia.hornetq.client;

import net.ixralia.hornetq.client.impl.RedisConnection;

/**
 * The KeyDB connection that KeyDBClient built.
 */
public class MQKeyDB {
	private final RedisConnection connection;

	public MQKeyDB(RedisConnection connection) {
		this.connection = connection;
	}

	public RedisConnection getConnection() {
		return connection;
	}
}
