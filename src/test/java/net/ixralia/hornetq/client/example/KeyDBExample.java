/*
 * Runs as a console program against the host in the core config, using the connection that
 * KeyDBClient's start future yields.
 */
package net.ixralia.hornetq.client.example;

import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.vertx.core.json.JsonObject;

import net.ixralia.hornetq.client.impl.KeyDBClient;
import net.ixralia.hornetq.client.impl.RedisConnection;

/**
 * Does a calling service's part: connects through KeyDBClient, reads the keys named on the command
 * line and watches them for invalidations, and prints the JSON messages of one channel until Enter.
 */
public class KeyDBExample {
	private static final String CHANNEL = "example";

	public static void main(String[] args) throws Exception {
		KeyDBClient client = new KeyDBClient();
		client.init(() -> System.out.println("Connected to KeyDB"));
		// Blocks until the start future completes; a failed start throws here.
		RedisConnection connection = client.keyDBStart.get().getConnection();
		for (String key : args) {
			// The listener is registered before the GET, so it is already in place when other
			// clients later change the key.
			connection.registerInvalidationListener(key, () -> System.out.println("Invalidated: " + key));
			System.out.println(key + " = " + connection.keyvalue().sync().get(key));
		}
		connection.registerReconnectListener("example", () -> System.out.println("Reconnected"));
		// The listener is added before subscribing, so the first message on the channel cannot
		// arrive unheard.
		connection.pubsub().addListener(new RedisPubSubAdapter<>() {
			@Override
			public void message(String channel, JsonObject message) {
				System.out.println("Message on " + channel + ": " + message.encode());
			}
		});
		connection.pubsub().sync().subscribe(CHANNEL);
		System.out.println("Subscribed to " + CHANNEL + "; press Enter to stop");
		// Returns at the first byte of input, so pressing Enter ends the wait.
		System.in.read();
		System.out.println("Invalidations received: " + connection.invalidationsReceived());
		connection.close();
		// the shared executors of RedisConnection and the client resources of ClientProvider keep running
		System.exit(0);
	}
}
