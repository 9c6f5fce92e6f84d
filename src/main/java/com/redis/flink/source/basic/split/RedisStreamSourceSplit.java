package com.redis.flink.source.basic.split;

import java.io.Serializable;

import org.apache.flink.api.connector.source.SourceSplit;

/**
 * The one split of the basic source: the stream named after the topic.
 */
public class RedisStreamSourceSplit implements SourceSplit, Serializable {
    private final String streamName;

    public RedisStreamSourceSplit(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public String splitId() {
        return streamName;
    }
}
