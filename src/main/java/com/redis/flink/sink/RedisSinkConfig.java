/*
 * Lombok-built, serializable settings for the Redis sink: connection and credentials, topic and
 * partition count, TLS options and flushing settings. It converts to and from a string map, names
 * the topic's config key, opens a pooled client and maps each message key to a partition stream.
 * toString masks the password.
 */
package com.redis.flink.sink;

import com.redis.flink.RedisMtlsParameters;
import com.redis.flink.source.partitioned.RedisSourceConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

@Builder @Getter
public class RedisSinkConfig implements Serializable {

	// Redis connection parameters
	@Builder.Default private String host = "localhost";
	@Builder.Default private int port = 6379;
	@Builder.Default private String password = "";
	@Builder.Default private String user = "default";
	private final String topicName;
	private final int numPartitions;
	@Builder.Default private boolean useClusterApi = false;
	@Builder.Default private boolean flushOnCheckpoint = false;
	@Builder.Default private String failedSerializationStreamName = null;
	@Builder.Default private boolean useTls = false;
	@Builder.Default private RedisMtlsParameters mtlsParameters = null;
	@Builder.Default private int numMessagesToBuffer = 0;
	@Builder.Default private int flushIntervalMillis = 0;
	@Builder.Default private SinkTraceConfiguration traceConfiguration = null;

	/**
	 * Only seven settings are written, so flushing, TLS, mTLS, tracing and the
	 * failed-serialization stream are lost. Map.of rejects null values, so a null topicName or
	 * password throws a NullPointerException.
	 */
	public Map<String,String> toMap() {
		return Map.of(
			"host", host,
			"port", String.valueOf(port),
			"password", password,
			"user", user,
			"topicName", topicName,
			"numPartitions", String.valueOf(numPartitions),
			"useClusterApi", String.valueOf(useClusterApi)
		);
	}

	/**
	 * Missing entries fall back to the builder defaults, except topicName and numPartitions. A
	 * missing numPartitions makes Integer.parseInt throw a NumberFormatException. mTLS, buffering,
	 * interval and tracing are never read and keep their builder defaults.
	 */
	public static RedisSinkConfig fromMap(Map<String,String> map){
		RedisSinkConfigBuilder builder = new RedisSinkConfigBuilder();
		builder.host(map.getOrDefault("host", "localhost"));
		builder.port(Integer.parseInt(map.getOrDefault("port", "6379")));
		builder.password(map.getOrDefault("password", ""));
		builder.user(map.getOrDefault("user", "default"));
		builder.topicName(map.get("topicName"));
		builder.numPartitions(Integer.parseInt(map.get("numPartitions")));
		builder.useClusterApi(Boolean.parseBoolean(map.getOrDefault("useClusterApi", "false")));
		builder.flushOnCheckpoint(Boolean.parseBoolean(map.getOrDefault("flushOnCheckpoint", "false")));
		builder.failedSerializationStreamName(map.getOrDefault("failedSerializationStreamName", null));
		builder.useTls(Boolean.parseBoolean(map.getOrDefault("useTls", "false")));
		return builder.build();
	}

	/**
	 * For example, topicName "orders" gives "topic:orders:sink:config".
	 */
	public String configKey() {
		return String.format("topic:%s:sink:config", topicName);
	}

	/**
	 * Connects to one host and port whatever useClusterApi says. Credentials, TLS and mTLS
	 * settings come from RedisSourceConfig.getJedisClientConfig.
	 */
	public JedisPooled createJedis() throws Exception {
		return new JedisPooled(new HostAndPort(host, port), RedisSourceConfig.getJedisClientConfig(password, user, useTls, mtlsParameters));
	}

	/**
	 * For example, with topic "orders", four partitions and a hash of -7: -7 % 4 is -3, abs gives
	 * 3, so the result is "orders:3". A numPartitions of zero makes % throw an
	 * ArithmeticException.
	 */
	public String getStreamKeyForKey(String key) {
		// abs after the modulo so a hash of Integer.MIN_VALUE still maps to a valid partition
		return String.format("%s:%d", topicName, Math.abs(key.hashCode() % numPartitions));
	}

	@Override
	public String toString() {
		return "RedisSinkConfig{"
			+ "host='" + host + '\''
			+ ", port=" + port
			+ ", password='****'"
			+ ", user='" + user + '\''
			+ ", topicName='" + topicName + '\''
			+ ", numPartitions=" + numPartitions
			+ ", useClusterApi=" + useClusterApi
			+ ", flushOnCheckpoint=" + flushOnCheckpoint
			+ ", failedSerializationStreamName='" + failedSerializationStreamName + '\''
			+ ", useTls=" + useTls
			+ ", mtlsParameters=" + mtlsParameters
			+ ", numMessagesToBuffer=" + numMessagesToBuffer
			+ ", flushIntervalMillis=" + flushIntervalMillis
			+ ", traceConfiguration=" + traceConfiguration
			+ '}';
	}
}
