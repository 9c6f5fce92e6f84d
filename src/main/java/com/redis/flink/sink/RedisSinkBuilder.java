/*
 * Takes the serializer and config up front, accepts an optional key extractor and builds a
 * RedisSink. If keyExtractor is never called, the sink receives a null extractor.
 */
package com.redis.flink.sink;

public class RedisSinkBuilder<IN> {
	private final RedisSerializer<IN> serializer;
	private RedisKeyExtractor<IN> keyExtractor = null;
	private final RedisSinkConfig config;

	public RedisSinkBuilder(RedisSerializer<IN> serializer, RedisSinkConfig config) {
		this.serializer = serializer;
		this.config = config;
	}

	public RedisSinkBuilder<IN> keyExtractor(RedisKeyExtractor<IN> keyExtractor) {
		this.keyExtractor = keyExtractor;
		return this;
	}

	public RedisSink<IN> build() {
		return new RedisSink<>(this.serializer, this.keyExtractor, this.config);
	}
}
