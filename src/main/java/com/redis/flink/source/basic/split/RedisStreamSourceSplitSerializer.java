/*
 * Stores a split as the UTF-8 bytes of its stream name and rebuilds it from them, so the split id
 * survives checkpoints; the version argument is not checked.
 */
package com.redis.flink.source.basic.split;

import java.nio.charset.StandardCharsets;

import org.apache.flink.core.io.SimpleVersionedSerializer;

public class RedisStreamSourceSplitSerializer implements SimpleVersionedSerializer<RedisStreamSourceSplit> {

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public byte[] serialize(RedisStreamSourceSplit split) {
        return split.getStreamName().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public RedisStreamSourceSplit deserialize(int version, byte[] bytes) {
        return new RedisStreamSourceSplit(new String(bytes, StandardCharsets.UTF_8));
    }
}
