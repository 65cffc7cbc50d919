/*
 * Reads the KeyDB host string from the loaded core config; if the path is missing, getString
 * throws.
 */
package net.ixralia.keydb.common;

import net.ixralia.configfile.core.CoreConfig;

/**
 * The KeyDB host, from core.database.redis.host in the core config.
 */
public class KeydbBootstrapNetAddress {

	public static String getKeydbIP() {
		return CoreConfig.get().getString("core.database.redis.host");
	}
}
