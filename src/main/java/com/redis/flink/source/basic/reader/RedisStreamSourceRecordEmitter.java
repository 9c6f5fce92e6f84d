/*
 * Converts each stream entry into a RedisMessage and collects it; the cast is unchecked, so a
 * source typed with an OUT other than RedisMessage fails only where the value is used.
 */
package com.redis.flink.source.basic.reader;

import com.redis.flink.RedisMessage;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;

import redis.clients.jedis.resps.StreamEntry;

/**
 * Emits each stream entry as a RedisMessage, so the source's OUT is RedisMessage.
 */
public class RedisStreamSourceRecordEmitter<OUT> implements RecordEmitter<StreamEntry, OUT, RedisStreamSourceSplit> {

    @Override
    @SuppressWarnings("unchecked")
    public void emitRecord(StreamEntry entry, SourceOutput<OUT> output, RedisStreamSourceSplit split) {
        output.collect((OUT) RedisMessage.of(entry));
    }
}
