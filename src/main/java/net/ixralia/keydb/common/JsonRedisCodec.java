/*
 * Lets Lettuce connections send and receive Vert.x JsonObject values under String keys, as the
 * JSON pub/sub messages need.
 */
package net.ixralia.keydb.common;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Keys (channels) as UTF-8 text, values as JSON text in UTF-8.
 */
public class JsonRedisCodec implements RedisCodec<String, JsonObject> {

	@Override
	public String decodeKey(ByteBuffer bytes) {
		return StringCodec.UTF8.decodeKey(bytes);
	}

	@Override
	public JsonObject decodeValue(ByteBuffer bytes) {
		// Reads the buffer's remaining bytes as UTF-8 and parses them, so text that is not a JSON
		// object fails here.
		return new JsonObject(StandardCharsets.UTF_8.decode(bytes).toString());
	}

	@Override
	public ByteBuffer encodeKey(String key) {
		return StringCodec.UTF8.encodeKey(key);
	}

	@Override
	public ByteBuffer encodeValue(JsonObject value) {
		// Produces compact JSON text encoded as UTF-8, so in {"text":"héllo"} the é takes two
		// bytes.
		return StandardCharsets.UTF_8.encode(value.encode());
	}
}
