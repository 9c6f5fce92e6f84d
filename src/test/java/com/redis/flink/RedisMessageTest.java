/*
 * Checks how RedisMessage carries its key: added as an extra field of the stream entry's body when
 * written, and taken back out when a message is rebuilt from a stream entry.
 */
package com.redis.flink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

class RedisMessageTest {

	@Test
	void keyFieldRoundTripsThroughStreamEntry() {
		RedisMessage message = RedisMessage.of("k1", Map.of("data", "v"));
		Map<String, String> body = message.getMessageBody();
		assertEquals(Map.of("data", "v", "REDIS_FLINK_CONNECTOR_KEY", "k1"), body);

		StreamEntryID id = new StreamEntryID(1, 2);
		RedisMessage read = RedisMessage.of(new StreamEntry(id, body));
		assertEquals("k1", read.getKey());
		assertEquals(Map.of("data", "v"), read.getData());
		assertEquals(id, read.getStreamEntryID());
		// The body still has both fields after reading, so taking the key out of the entry leaves
		// the entry's own map intact, while getData drops it.
		assertEquals(2, body.size(), "the entry's own fields are left untouched");
	}

	@Test
	void keyOverridesDataFieldOfSameNameAndEntryWithoutKeyIsRejected() {
		// The key is written last, replacing a data field of the same name.
		assertEquals("k1", RedisMessage.of("k1", Map.of("REDIS_FLINK_CONNECTOR_KEY", "x")).getMessageBody().get("REDIS_FLINK_CONNECTOR_KEY"));
		// A stream entry without the key field cannot become a message and is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> RedisMessage.of(new StreamEntry(new StreamEntryID(1, 0), Map.of("data", "v"))));
	}
}
