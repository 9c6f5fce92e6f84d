/*
 * Creates the consumer group once at start and hands out the source's splits. Unassigned splits
 * live in one list, which starts with a single split for the topic's stream or with the splits
 * restored from a checkpoint. addReader drains the whole list to the reader that registers,
 * addSplitsBack refills it, and snapshotState copies it into the checkpoint. Split requests get no
 * answer, so assignment happens only when a reader registers.
 */
package com.redis.flink.source.basic.enumerator;

import com.redis.flink.source.basic.RedisStreamDataSourceConfig;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Creates the consumer group and hands the one split, the topic's stream, to the first reader
 * that registers. A split handed back after a failure goes to the next reader that registers.
 */
public class RedisStreamSourceEnumerator implements SplitEnumerator<RedisStreamSourceSplit, RedisStreamSourceEnumState> {
    private static final Logger LOG = LoggerFactory.getLogger(RedisStreamSourceEnumerator.class);

    private final SplitEnumeratorContext<RedisStreamSourceSplit> context;
    private final RedisStreamDataSourceConfig config;
    private final List<RedisStreamSourceSplit> unassignedSplits;
    private final String hostname;
    private final int port;

    public RedisStreamSourceEnumerator(SplitEnumeratorContext<RedisStreamSourceSplit> context, RedisStreamDataSourceConfig config, String hostname, int port) {
        // A fresh start holds exactly one split, whose id and stream name are both the topic name.
        this(context, config, new RedisStreamSourceEnumState(Collections.singletonList(new RedisStreamSourceSplit(config.getTopicName()))), hostname, port);
    }

    public RedisStreamSourceEnumerator(SplitEnumeratorContext<RedisStreamSourceSplit> context, RedisStreamDataSourceConfig config, RedisStreamSourceEnumState state, String hostname, int port) {
        this.context = context;
        this.config = config;
        // The copy matters because addReader clears the list and addSplitsBack grows it, and the
        // singleton list built by the other constructor is immutable, so clear would throw on it.
        this.unassignedSplits = new ArrayList<>(state.getUnassignedSplits());
        this.hostname = hostname;
        this.port = port;
    }

    @Override
    public void start() {
        // Opens a connection only to create the group, and try-with-resources closes it again
        // whether creation succeeds or fails.
        try (JedisPooled jedis = new JedisPooled(hostname, port)) {
            // Reads from the stream's first entry; MKSTREAM creates the stream when missing.
            jedis.xgroupCreate(config.getTopicName(), config.getConsumerGroup(), new StreamEntryID(), true);
        } catch (JedisDataException e) {
            // Redis answers BUSYGROUP when the group already exists, as after a restart, and that
            // is the one data error tolerated here; any other error propagates out of start.
            if (!e.getMessage().startsWith("BUSYGROUP"))
                throw e;
            LOG.debug("Consumer group {} already exists", config.getConsumerGroup());
        }
    }

    @Override
    public void handleSplitRequest(int subtaskId, String requesterHostname) {
    }

    @Override
    public void addSplitsBack(List<RedisStreamSourceSplit> splits, int subtaskId) {
        unassignedSplits.addAll(splits);
    }

    @Override
    public void addReader(int subtaskId) {
        // Every pending split goes to whichever reader registers first, so with parallelism 2 one
        // subtask reads the topic's stream and the other gets nothing until a split is added back.
        for (RedisStreamSourceSplit split : unassignedSplits) {
            context.assignSplit(split, subtaskId);
        }
        unassignedSplits.clear();
    }

    @Override
    public RedisStreamSourceEnumState snapshotState(long checkpointId) {
        // Copies the list so that splits added back after this snapshot do not change the state
        // already handed to the checkpoint.
        return new RedisStreamSourceEnumState(new ArrayList<>(unassignedSplits));
    }

    @Override
    public void close() {
    }
}
