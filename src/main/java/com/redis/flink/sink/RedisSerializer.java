/*
 * Converts a record to a RedisMessage, either choosing its own key or using a given one.
 */
package com.redis.flink.sink;

import com.redis.flink.RedisMessage;

import java.io.Serializable;

public interface RedisSerializer<IN> extends Serializable {
	RedisMessage Serialize(IN obj);
	RedisMessage Serialize(IN obj, String key);
}
