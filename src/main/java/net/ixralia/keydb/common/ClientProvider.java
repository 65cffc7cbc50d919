/*
 * Builds Lettuce RedisClient instances that all share one static ClientResources, and picks how to
 * parse the address from its form.
 */
package net.ixralia.keydb.common;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;

/**
 * Creates Lettuce clients from a Redis URI, or from a bare host that is reached on KeyDB's port.
 */
public class ClientProvider {
	private static final int KEYDB_PORT = 6379;
	/**
	 * Shared by all clients, so a client holds no threads of its own.
	 */
	private static final ClientResources resources = DefaultClientResources.create();

	public static RedisClient newClient(String uri) {
		return RedisClient.create(resources, uri.contains("://") ? RedisURI.create(uri) : RedisURI.create(uri, KEYDB_PORT));
	}
}
