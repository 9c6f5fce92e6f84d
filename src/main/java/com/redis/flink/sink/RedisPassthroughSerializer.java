/*
 * Forwards RedisMessage records unchanged. The keyed form throws a RuntimeException when the given
 * key differs from the message's own key.
 */
package com.redis.flink.sink;

import com.redis.flink.RedisMessage;

public class RedisPassthroughSerializer implements RedisSerializer<RedisMessage>{

	@Override
	public RedisMessage Serialize(RedisMessage obj) {
		return obj;
	}

	@Override
	public RedisMessage Serialize(RedisMessage obj, String key) {
		if(!obj.getKey().equals(key))
			throw new RuntimeException("The key provided does not match the key in the RedisMessage");
		return obj;
	}
}
