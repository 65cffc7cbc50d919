/*
 * Holds one client with two connections: a pub/sub connection with JSON values and a string
 * command connection that has client-side tracking enabled. Server invalidate pushes on the
 * command connection are counted and wake the Runnable registered for each named key, or every
 * registered Runnable when the key list is null. When the command connection reconnects, tracking
 * is enabled again on a virtual thread, and if that succeeds every reconnect listener runs.
 * Callbacks are spread round-robin over four executors shared by all instances.
 */
package net.ixralia.hornetq.client.impl;

import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionStateListener;
import io.lettuce.core.TrackingArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.push.PushListener;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.vertx.core.json.JsonObject;

import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.ixralia.keydb.common.ClientProvider;
import net.ixralia.keydb.common.JsonRedisCodec;
import net.ixralia.keydb.common.KeydbRearm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConnection implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(RedisConnection.class);

	private final static DefaultThreadFactory threadFactory = new DefaultThreadFactory("keydb-consume-loop");
	/**
	 * Static and shared across instances, and close does not shut them down. Each is
	 * single-threaded, so callbacks on the same executor run one at a time in submission order.
	 */
	private static final ExecutorService[] cyclic = { Executors.newSingleThreadExecutor(threadFactory),
			Executors.newSingleThreadExecutor(threadFactory), Executors.newSingleThreadExecutor(threadFactory),
			Executors.newSingleThreadExecutor(threadFactory) };
	private static final AtomicInteger nextExec = new AtomicInteger();

	private final RedisClient redisClient;
	private final StatefulRedisPubSubConnection<String, JsonObject> pubSubConnection;
	private final StatefulRedisConnection<String, String> commands;

	/**
	 * One callback per key or id, so registering the same key again replaces the earlier callback.
	 */
	private final Map<String, Runnable> invalidationListeners = new ConcurrentHashMap<>();
	private final Map<String, Runnable> reconnectListeners = new ConcurrentHashMap<>();
	private final LongAdder invalidations = new LongAdder();

	public RedisConnection(String uri) {
		redisClient = ClientProvider.newClient(uri);
		try {
			this.pubSubConnection = redisClient.connectPubSub(new JsonRedisCodec());
			this.commands = redisClient.connect();
			// Needs commands to be assigned already. If a step fails, the catch below closes the
			// client and rethrows.
			initInvalidationListener();
			initConnectionListener();
		} catch (RuntimeException e) {
			// closes the connections this attempt opened, so a retry starts with none left over
			redisClient.close();
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private void initInvalidationListener() {

		PushListener pl = pm -> {
			// Element 1 of the push content is the key list, and a null list means all keys were
			// invalidated.
			if (pm.getType().equals("invalidate")) {
				invalidations.increment();
				List<String> keys = (List<String>) pm.getContent(StringCodec.UTF8::decodeKey).get(1);
				if (keys != null) {
					keys.forEach(key -> Optional.ofNullable(invalidationListeners.get(key))
							.ifPresent(l -> pushExecutor().submit(l)));
				} else {
					logger.info("Invalidate all received (flush), waking up {} listener(s)", invalidationListeners.size());
					invalidationListeners.values().forEach(l -> pushExecutor().submit(l));
				}
			}
		};
		// Added before tracking is turned on, so no push that tracking produces is missed.
		commands.addListener(pl);

		enableTracking();
	}

	private void initConnectionListener() {
		redisClient.addListener(new RedisConnectionStateListener() {
			@Override
			public void onRedisConnected(RedisChannelHandler<?, ?> channel, SocketAddress addr) {
				// Only the command connection carries tracking, so a pub/sub reconnect is ignored.
				if (channel == commands) {
					// Moves the blocking sync calls off the thread that delivers this callback.
					Thread.ofVirtual().start(() -> {
						boolean connected = KeydbRearm.afterReconnect("client-side caching", () -> enableTrackingOnLoadedData());
						if (connected) {
							reconnectListeners.forEach((key, l) -> pushExecutor().submit(l));
						}
					});
				}
			}
		});
	}

	private void enableTracking() {
		commands.sync().clientTracking(TrackingArgs.Builder.enabled());
	}

	private void enableTrackingOnLoadedData() {
		enableTracking();
		// ping once tracking is enabled; the reply itself is not used
		commands.sync().ping();
	}

	public ExecutorService pushExecutor() {
		// floorMod keeps the index within 0..3 even after the counter wraps negative, e.g.
		// Integer.MIN_VALUE gives 0.
		return cyclic[Math.floorMod(nextExec.incrementAndGet(), cyclic.length)];
	}

	/**
	 * Counts invalidate messages, not keys, so a flush counts once.
	 */
	public long invalidationsReceived() {
		return invalidations.sum();
	}

	public StatefulRedisPubSubConnection<String, JsonObject> pubsub() {
		return pubSubConnection;
	}

	public void registerInvalidationListener(String key, Runnable callback) {
		invalidationListeners.put(key, callback);
	}

	public void registerReconnectListener(String id, Runnable callback) {
		reconnectListeners.put(id, callback);
	}

	public StatefulRedisConnection<String, String> keyvalue() {
		return commands;
	}

	@Override
	public void close() {
		// Closing the client also closes both connections it opened.
		redisClient.close();
	}

}
