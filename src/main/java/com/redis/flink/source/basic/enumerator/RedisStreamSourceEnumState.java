package com.redis.flink.source.basic.enumerator;

import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import java.io.Serializable;
import java.util.List;

/**
 * The splits not yet assigned to a reader when the checkpoint is taken.
 */
public class RedisStreamSourceEnumState implements Serializable {
    private final List<RedisStreamSourceSplit> unassignedSplits;

    public RedisStreamSourceEnumState(List<RedisStreamSourceSplit> unassignedSplits) {
        this.unassignedSplits = unassignedSplits;
    }

    public List<RedisStreamSourceSplit> getUnassignedSplits() {
        return unassignedSplits;
    }
}
