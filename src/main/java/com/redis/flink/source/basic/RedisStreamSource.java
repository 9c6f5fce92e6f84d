/*
 * Defines an unbounded Flink source that reads one Redis stream from a single host and port,
 * configured with a consumer group name. The constructor builds one RedisStreamDataSourceConfig
 * holding the topic, the group and a random UUID. That same config is passed to the enumerator and
 * to every split reader the reader side creates. A fresh start and a checkpoint restore both build
 * a RedisStreamSourceEnumerator, and a restore also seeds it with the saved enumerator state.
 * createReader wires a split-reader supplier into both a fetcher manager and the
 * RedisStreamSourceReader, with RedisStreamSourceRecordEmitter handling the fetched records.
 */
package com.redis.flink.source.basic;

import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumState;
import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumStateSerializer;
import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumerator;
import com.redis.flink.source.basic.reader.RedisStreamSourceReader;
import com.redis.flink.source.basic.reader.RedisStreamSourceRecordEmitter;
import com.redis.flink.source.basic.reader.RedisStreamSourceSplitReader;
import com.redis.flink.source.basic.reader.fetcher.RedisStreamSourceFetcherManager;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;
import com.redis.flink.source.basic.split.RedisStreamSourceSplitSerializer;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.resps.StreamEntry;

/**
 * Source implementation for using Redis Streams as a data store.
 *
 * Supports connecting to a single Redis node.
 * @param <OUT> The record type fetched from Redis Streams
 */
public class RedisStreamSource<OUT> implements Source<OUT, RedisStreamSourceSplit, RedisStreamSourceEnumState> {
    private static final Logger LOG = LoggerFactory.getLogger(RedisStreamSource.class);

    private final String hostname;
    private final int port;
    /**
     * Created once per source instance, so the enumerator and all readers see the same UUID.
     */
    private final RedisStreamDataSourceConfig config;

    /**
     * Creates a basic source for using Redis Streams
     *
     * @param hostname The hostname of the Redis node.
     * @param port The port of the Redis node.
     * @param topicName The name of the topic to connect to.
     * @param consumerGroup The name of the consumer group to connect to.
     */
    public RedisStreamSource(String hostname, int port, String topicName, String consumerGroup)
    {
        LOG.debug("Creating Redis Stream Source with hostname: {} and port: {}", hostname, port);
        this.hostname = hostname;
        this.port = port;
        this.config = new RedisStreamDataSourceConfig(topicName, consumerGroup, UUID.randomUUID());
    }

    @Override
    public Boundedness getBoundedness() {
        // Reported as unbounded, so Flink does not expect this source to reach an end.
        return Boundedness.CONTINUOUS_UNBOUNDED;
    }

    @Override
    public SplitEnumerator<RedisStreamSourceSplit, RedisStreamSourceEnumState> createEnumerator(SplitEnumeratorContext<RedisStreamSourceSplit> splitEnumeratorContext) throws Exception {
        return new RedisStreamSourceEnumerator(splitEnumeratorContext, config, hostname, port);
    }

    @Override
    public SplitEnumerator<RedisStreamSourceSplit, RedisStreamSourceEnumState> restoreEnumerator(SplitEnumeratorContext<RedisStreamSourceSplit> splitEnumeratorContext, RedisStreamSourceEnumState redisStreamSourceEnumState) throws Exception {
        // A restore passes the checkpointed enumerator state along with the same config and
        // endpoint as a fresh start.
        return new RedisStreamSourceEnumerator(splitEnumeratorContext, config, redisStreamSourceEnumState, hostname, port);
    }

    @Override
    public SimpleVersionedSerializer<RedisStreamSourceSplit> getSplitSerializer() {
        return new RedisStreamSourceSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<RedisStreamSourceEnumState> getEnumeratorCheckpointSerializer()
    {
        return new RedisStreamSourceEnumStateSerializer();
    }


    @Override
    public SourceReader<OUT, RedisStreamSourceSplit> createReader(SourceReaderContext sourceReaderContext) throws Exception {
        // Each call builds a new split reader from the shared host, port and config.
        Supplier<SplitReader<StreamEntry, RedisStreamSourceSplit>> supplier = () -> new RedisStreamSourceSplitReader(hostname, port, config);

        // The fetcher manager and the reader receive the same supplier and separate empty
        // Configuration objects. The last argument is a consumer that ignores whatever it is
        // given.
        RedisStreamSourceFetcherManager fetcherManager = new RedisStreamSourceFetcherManager(supplier, new Configuration(), ignored -> {});
        return new RedisStreamSourceReader<OUT>(supplier, new RedisStreamSourceRecordEmitter(), new Configuration(), sourceReaderContext, fetcherManager);
    }
}
