/*
 * Covers RedisSinkConfig's round trip through its map form, the partition chosen for a key, and
 * the masking of the password in toString.
 */
package com.redis.flink.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RedisSinkConfigTest {

	@Test
	void mapRoundTripsConnectionAndTopicSettings() {
		RedisSinkConfig config = RedisSinkConfig.builder().host("redis.local").port(7000).user("u").password("secret")
			.topicName("orders").numPartitions(4).useClusterApi(true).build();
		RedisSinkConfig read = RedisSinkConfig.fromMap(config.toMap());
		assertEquals(config.toMap(), read.toMap());
		assertEquals("secret", read.getPassword());
		// The config key is derived from the topic name alone.
		assertEquals("topic:orders:sink:config", read.configKey());

		Map<String, String> withoutPartitions = new HashMap<>(config.toMap());
		withoutPartitions.remove("numPartitions");
		// The map form has no default for numPartitions, and the test pins that a map without it
		// fails with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> RedisSinkConfig.fromMap(withoutPartitions));
	}

	@Test
	void streamKeyStaysInPartitionRangeAndToStringMasksPassword() {
		RedisSinkConfig config = RedisSinkConfig.builder().password("secret").topicName("orders").numPartitions(4).build();
		// "orders" hashes to a negative number whose remainder is -3.
		assertEquals("orders:3", config.getStreamKeyForKey("orders"));
		// Integer.MIN_VALUE % 4 is 0, so the expected stream is orders:0 whatever sign handling is
		// used, and this checks the overflow case of the absolute value still lands in range.
		assertEquals("orders:0", config.getStreamKeyForKey("polygenelubricants"), "a hash of Integer.MIN_VALUE");
		assertFalse(config.toString().contains("secret"));
		assertTrue(config.toString().contains("password='****'"));
	}
}
