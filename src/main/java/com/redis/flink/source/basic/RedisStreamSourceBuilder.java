/*
 * Collects the host, port, stream name and consumer group, and build passes them unchanged to the
 * RedisStreamSource constructor. Each call to build makes a new source with its own random UUID.
 */
package com.redis.flink.source.basic;

import redis.clients.jedis.JedisPooled;

public class RedisStreamSourceBuilder<OUT> {
    JedisPooled jedisPooled;
    String topicName;
    String consumerGroup;
    String host;

    int port;

    public RedisStreamSourceBuilder(String hostName, int port, String topicName, String consumerGroup) {
        host = hostName;
        this.port = port;
        this.topicName = topicName;
        this.consumerGroup = consumerGroup;
    }


    public RedisStreamSource<OUT> build()
    {
        return new RedisStreamSource<OUT>(host, port, topicName, consumerGroup);
    }
}
