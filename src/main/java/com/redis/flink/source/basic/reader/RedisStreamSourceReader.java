/*
 * Source reader for the basic source, built on Flink's single-thread multiplex reader, which takes
 * stream entries from the fetcher manager's one fetcher thread and hands each one to the record
 * emitter. A split is its own state, so converting between split and state is the identity, and
 * finishing a split triggers no work.
 */
package com.redis.flink.source.basic.reader;

import com.redis.flink.source.basic.reader.fetcher.RedisStreamSourceFetcherManager;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;

import redis.clients.jedis.resps.StreamEntry;

/**
 * The split reader supplier is already held by the fetcher manager, which builds the split
 * readers. A split's state is the split itself.
 */
public class RedisStreamSourceReader<OUT> extends SingleThreadMultiplexSourceReaderBase<StreamEntry, OUT, RedisStreamSourceSplit, RedisStreamSourceSplit> {

    public RedisStreamSourceReader(Supplier<SplitReader<StreamEntry, RedisStreamSourceSplit>> splitReaderSupplier,
                                   RecordEmitter<StreamEntry, OUT, RedisStreamSourceSplit> recordEmitter,
                                   Configuration config,
                                   SourceReaderContext context,
                                   RedisStreamSourceFetcherManager fetcherManager) {
        // Records come only from the fetcher manager passed in here, so that manager must already
        // be built with the supplier of the split readers that talk to Redis.
        super(fetcherManager, recordEmitter, config, context);
    }

    @Override
    protected void onSplitFinished(Map<String, RedisStreamSourceSplit> finishedSplitIds) {
    }

    @Override
    protected RedisStreamSourceSplit initializedState(RedisStreamSourceSplit split) {
        // The split carries no read position, because XREADGROUP with the consumer group keeps the
        // last delivered entry on the server, so the unchanged split is enough as state.
        return split;
    }

    @Override
    protected RedisStreamSourceSplit toSplitType(String splitId, RedisStreamSourceSplit splitState) {
        return splitState;
    }
}
