/*
 * Starts one redis-server before all tests, listening on a free TCP port and on a unix socket in a
 * temporary directory, and shares one RedisConnection to it through the socket. A second plain
 * client, other, reaches the same server over TCP to set keys, flush and kill clients, so the
 * shared connection sees changes made by another client. client(host) points the core config at a
 * host before building a KeyDBClient, whose start future the tests wait on. Single tests start
 * extra servers for the retry and refusal cases and destroy them in finally blocks.
 */
package net.ixralia.hornetq.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import io.lettuce.core.KillArgs;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixralia.keydb.common.JsonRedisCodec;
import net.ixralia.keydb.common.KeydbRearm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs KeyDBClient and RedisConnection against redis-server processes that the tests start.
 */
class KeyDBClientTest {
	/**
	 * Static so that one directory holds the socket and the server's working files for the whole
	 * class.
	 */
	@TempDir
	static Path dir;
	static Process server;
	static int port;
	/**
	 * Shared by the invalidation, reconnect and pub/sub tests, so listeners and subscriptions
	 * registered in one test stay in place for the others.
	 */
	static RedisConnection connection;
	static RedisClient otherClient;
	/**
	 * String-codec commands on otherClient; the changes they make are what trigger invalidations
	 * on the shared connection.
	 */
	static RedisCommands<String, String> other;

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		server = startServer(port, "--unixsocket", dir.resolve("keydb.sock").toString());
		connection = client("localhost").keyDBStart.get(10, TimeUnit.SECONDS).getConnection();
		otherClient = RedisClient.create("redis://127.0.0.1:" + port);
		other = otherClient.connect().sync();
	}

	@AfterAll
	static void stop() {
		connection.close();
		otherClient.close();
		server.destroy();
	}

	static KeyDBClient client(String host) {
		System.setProperty("core.database.redis.host", host);
		System.setProperty("core.database.redis.socket-path", dir.resolve("keydb.sock").toString());
		// ConfigFactory.load caches its result, so without this step a new KeyDBClient would keep
		// the host set by an earlier call.
		ConfigFactory.invalidateCaches();
		return new KeyDBClient();
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; the socket is closed before returning so that
		// redis-server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Process startServer(int port, String... args) throws Exception {
		// --save "" and --appendonly no keep the server from persisting data, and --dir puts its
		// working files in the temporary directory.
		ProcessBuilder builder = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--save", "",
				"--appendonly", "no", "--dir", dir.toString());
		builder.command().addAll(List.of(args));
		Process process = builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries the TCP port up to 100 times, 50 ms apart, so a server gets about 5 seconds to
		// start before this throws.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server did not start");
	}

	@Test
	void localHostConnectsThroughUnixSocket() throws Exception {
		KeyDBClient client = client("localhost");
		CountDownLatch connected = new CountDownLatch(1);
		// The handler passed to init must have run, and the no-argument init() future must finish
		// within a second of the start future.
		client.init(connected::countDown);
		RedisConnection redis = client.keyDBStart.get(10, TimeUnit.SECONDS).getConnection();
		client.init().get(1, TimeUnit.SECONDS);
		assertTrue(connected.await(1, TimeUnit.SECONDS));
		// For a unix-socket client, the server reports the socket path in the addr field of CLIENT
		// INFO.
		assertTrue(redis.keyvalue().sync().clientInfo().contains("addr=" + dir.resolve("keydb.sock")));
		redis.close();
	}

	@Test
	void remoteHostConnectsOverTcp() throws Exception {
		// A host containing "://" takes the TCP path, so addr shows the loopback address.
		RedisConnection redis = client("redis://127.0.0.1:" + port).keyDBStart.get(10, TimeUnit.SECONDS).getConnection();
		assertTrue(redis.keyvalue().sync().clientInfo().contains("addr=127.0.0.1:"));
		redis.close();
	}

	@Test
	void retriesUntilServerIsUpAndFailsWhenInterrupted() throws Exception {
		// Nothing listens on laterPort yet, so this client keeps failing and retrying.
		int laterPort = freePort();
		KeyDBClient interrupted = client("redis://127.0.0.1:" + laterPort);
		AtomicInteger handled = new AtomicInteger();
		interrupted.init(handled::incrementAndGet);
		// the connect thread of this client is the one that waits to retry
		Thread connect = null;
		// Polls every 20 ms, with no time limit, until the connect thread is seen sleeping.
		while (connect == null) {
			Thread.sleep(20);
			connect = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("bm-keydb-connect")
					&& t.getState() == Thread.State.TIMED_WAITING).findFirst().orElse(null);
		}
		connect.interrupt();
		// Interrupting the wait fails both futures with the InterruptedException as cause, and the
		// connect handler never runs.
		ExecutionException failed = assertThrows(ExecutionException.class, () -> interrupted.init().get(1, TimeUnit.SECONDS));
		assertInstanceOf(InterruptedException.class, failed.getCause());
		assertTrue(interrupted.keyDBStart.isCompletedExceptionally());
		assertEquals(0, handled.get());

		KeyDBClient client = client("redis://127.0.0.1:" + laterPort);
		// After a second with no server, the start future is still pending; once a server starts
		// on that port, the future must complete within 10 seconds.
		Thread.sleep(1000);
		assertFalse(client.keyDBStart.isDone());
		Process later = startServer(laterPort);
		try {
			client.keyDBStart.get(10, TimeUnit.SECONDS).getConnection().close();
		} finally {
			later.destroy();
		}

		// a server with room for one client refuses the command connection after the pub/sub one;
		// the failed attempt must let go of the pub/sub connection, or no client gets in again
		int fullPort = freePort();
		Process full = startServer(fullPort, "--maxclients", "1");
		try {
			// The RedisConnection constructor connects synchronously and throws when the server
			// refuses a client.
			assertThrows(RedisConnectionException.class, () -> new RedisConnection("redis://127.0.0.1:" + fullPort));
			RedisClient after = RedisClient.create("redis://127.0.0.1:" + fullPort);
			after.connect().sync().ping();
			after.close();
		} finally {
			full.destroy();
		}
	}

	@Test
	void invalidationWakesListenerOfKeyOrAllOnFlush() throws Exception {
		long before = connection.invalidationsReceived();
		BlockingQueue<String> woken = new LinkedBlockingQueue<>();
		// A non-ASCII key checks that both clients encode the key to the same bytes.
		connection.registerInvalidationListener("café", () -> woken.add("first"));
		// The key is read before another client sets it, an order that every invalidation check
		// here keeps.
		connection.keyvalue().sync().get("café");
		other.set("café", "1");
		assertEquals("first", woken.poll(5, TimeUnit.SECONDS));

		// A new listener for the same key; the next wake-up must come from it and not from
		// "first".
		connection.registerInvalidationListener("café", () -> woken.add("café"));
		connection.registerInvalidationListener("other", () -> woken.add("other"));
		connection.keyvalue().sync().get("café");
		other.set("café", "2");
		assertEquals("café", woken.poll(5, TimeUnit.SECONDS));

		// FLUSHALL wakes the listeners of every key, including "other", which was never read;
		// Set.of would throw if both values were the same.
		other.flushall();
		assertEquals(Set.of("café", "other"),
				Set.of(woken.poll(5, TimeUnit.SECONDS), woken.poll(5, TimeUnit.SECONDS)));
		// Two sets of café plus one flush count as 1 + 1 + 1 = 3 invalidations.
		assertEquals(3, connection.invalidationsReceived() - before);
	}

	@Test
	void reconnectRearmsTrackingAndRunsReconnectListeners() throws Exception {
		CountDownLatch reconnected = new CountDownLatch(1);
		CountDownLatch invalidated = new CountDownLatch(1);
		connection.registerReconnectListener("test", reconnected::countDown);
		// Killing the command connection by its client id forces a reconnect.
		other.clientKill(KillArgs.Builder.id(connection.keyvalue().sync().clientId()));
		assertTrue(reconnected.await(10, TimeUnit.SECONDS));
		// A key that is read and changed after the reconnect must still cause an invalidation,
		// which shows tracking was re-armed on the new connection.
		connection.registerInvalidationListener("after", invalidated::countDown);
		connection.keyvalue().sync().get("after");
		other.set("after", "1");
		assertTrue(invalidated.await(5, TimeUnit.SECONDS));
		// A throwing re-arm step is reported as false instead of escaping to the caller.
		assertFalse(KeydbRearm.afterReconnect("test", () -> {
			throw new IllegalStateException("rearm failed");
		}));
	}

	@Test
	void publishedJsonReachesSubscriber() throws Exception {
		BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
		connection.pubsub().addListener(new RedisPubSubAdapter<>() {
			@Override
			public void message(String channel, JsonObject message) {
				received.add(message);
			}
		});
		connection.pubsub().sync().subscribe("topic");
		JsonObject sent = new JsonObject().put("text", "héllo").put("n", 1);
		// Publishing through JsonRedisCodec encodes the object the same way the subscriber decodes
		// it, and "héllo" checks UTF-8 in both directions.
		otherClient.connect(new JsonRedisCodec()).sync().publish("topic", sent);
		// JsonObject equality compares content, so the decoded copy equals the object that was
		// sent.
		assertEquals(sent, received.poll(5, TimeUnit.SECONDS));
	}
}
