/*
 * Works out where KeyDB lives and connects to it in the background, retrying until a connection is
 * made. If the bootstrap host is this machine, it connects over a Unix socket whose path comes
 * from config; otherwise it uses the host string as the URL. The result is published through
 * keyDBStart, and both init overloads observe that single future. The constructor returns before
 * any connection exists, so callers must wait on init or keyDBStart.
 */
package net.ixralia.hornetq.client.impl;

import com.typesafe.config.Config;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import net.ixralia.configfile.core.CoreConfig;
import net.ixralia.hornetq.client.MQ;
import net.ixralia.hornetq.client.MQKeyDB;
import net.ixralia.keydb.common.KeydbBootstrapNetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyDBClient {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Completes once, with the first MQKeyDB that builds, or exceptionally if the connect thread
	 * is interrupted while waiting. Completion is submitted to the common pool, so dependent
	 * callbacks do not run on the connect thread.
	 */
	public final CompletableFuture<MQKeyDB> keyDBStart = new CompletableFuture<>();

	public KeyDBClient() {
		String keydbIP = KeydbBootstrapNetAddress.getKeydbIP();
		Config config = CoreConfig.get();
		String url;
		if (isLocalHost(keydbIP)) {
			String keydbSocket = config.getString("core.database.redis.socket-path");
			url = "redis-socket://" + keydbSocket;
			logger.info("KeyDB host '{}' detected as local. Attempting connection via Unix socket: {}", keydbIP, url);
		} else {
			url = keydbIP;
			logger.info("Connecting to KeyDB at {}....", url);
		}
		logger.info("Connecting to {}....", url);
		ForkJoinPool pool = ForkJoinPool.commonPool();
		// Each failed attempt is logged and followed by a five-second sleep, and there is no retry
		// limit. The loop ends only on success or interruption.
		Thread.ofPlatform().name("bm-keydb-connect").start(() -> {
			MQKeyDB marker = null;
			while (marker == null) {
				try {
					MQKeyDB created = new MQKeyDB(new RedisConnection(url));
					pool.submit(() -> keyDBStart.complete(created));
					marker = created;
					logger.info("Keydb connection setup completed ({})", url);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					try {
						Thread.sleep(Duration.ofSeconds(5));
					} catch (InterruptedException eInter) {
						// Restores the interrupt flag that the sleep cleared before giving up.
						Thread.currentThread().interrupt();
						pool.submit(() -> keyDBStart.completeExceptionally(eInter));
						return;
					}
				}
			}
		});
	}

	public CompletableFuture<Void> init() {
		CompletableFuture<Void> inner = new CompletableFuture<>();
		// Passes on success or failure but drops the MQKeyDB value itself.
		keyDBStart.whenComplete((connected, ex) -> {
			if (ex == null) {
				inner.complete(null);
			} else {
				inner.completeExceptionally(ex);
			}
		});
		return inner;
	}

	public final synchronized void init(MQ.IMQConnectHandler handler) {
		// On failure the handler is never called, so a caller using this overload gets no signal
		// of an interrupted connect.
		keyDBStart.whenComplete((connected, ex) -> {
			if (ex == null) {
				handler.connected();
			}
		});
	}

	private boolean isLocalHost(String host) {
		if (host == null || host.trim().isEmpty()) {
			return false;
		}
		// Literal loopback forms are matched without querying the interfaces.
		if (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("::1")) {
			return true;
		}
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			// Compares the text against every address of every interface. A host given by a name
			// other than localhost never matches.
			return Collections.list(networkInterfaces).stream()
					.flatMap(ni -> Collections.list(ni.getInetAddresses()).stream())
					.anyMatch(address -> address.getHostAddress().equals(host));
		} catch (SocketException e) {
			logger.error("Could not check network interfaces to determine if host {} is local", host, e);
			return false;
		}
	}
}
