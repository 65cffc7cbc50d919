/*
 * Wraps a re-arming step so that its failure is logged and returned as false instead of thrown to
 * the reconnect caller.
 */
package net.ixralia.keydb.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores per-connection state once a connection has reconnected.
 */
public class KeydbRearm {
	private static final Logger logger = LoggerFactory.getLogger(KeydbRearm.class);

	/**
	 * Runs rearm once. Returns false when it threw; the next reconnect re-arms again.
	 */
	public static boolean afterReconnect(String what, Runnable rearm) {
		try {
			rearm.run();
			logger.info("Re-armed {} after reconnect", what);
			return true;
		} catch (RuntimeException e) {
			logger.error("Could not re-arm {} after reconnect", what, e);
			return false;
		}
	}
}
