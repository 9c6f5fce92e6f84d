package com.redis.flink.source.basic;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;

/**
 * The settings shared by the enumerator and the split readers of one source. The UUID names this
 * source's consumer within the consumer group.
 */
@Data
public class RedisStreamDataSourceConfig implements Serializable {
    private final String topicName;
    private final String consumerGroup;
    private final UUID consumerName;
}
