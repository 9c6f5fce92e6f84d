/*
 * Serializable function that derives a string key from each input record.
 */
package com.redis.flink.sink;

import java.io.Serializable;

public interface RedisKeyExtractor<IN> extends Serializable {
	String generateKey(IN input);
}
