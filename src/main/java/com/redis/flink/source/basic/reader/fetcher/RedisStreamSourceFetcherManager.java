/*
 * Fetcher manager with one fetcher thread, which builds its split reader from the given supplier
 * and runs every split on that thread; the hook receives the ids of finished splits. It only
 * forwards its arguments to Flink's SingleThreadFetcherManager.
 */
package com.redis.flink.source.basic.reader.fetcher;

import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.fetcher.SingleThreadFetcherManager;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;

import redis.clients.jedis.resps.StreamEntry;

public class RedisStreamSourceFetcherManager extends SingleThreadFetcherManager<StreamEntry, RedisStreamSourceSplit> {

    public RedisStreamSourceFetcherManager(Supplier<SplitReader<StreamEntry, RedisStreamSourceSplit>> splitReaderSupplier,
                                           Configuration config,
                                           Consumer<Collection<String>> splitFinishedHook) {
        super(splitReaderSupplier, config, splitFinishedHook);
    }
}
