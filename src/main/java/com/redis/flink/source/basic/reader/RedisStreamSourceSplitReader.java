/*
 * Runs on the fetcher thread and pulls entries from each assigned split's stream with XREADGROUP,
 * as this source's consumer, acknowledging each batch with XACK right after adding it to the
 * result. Splits arrive through handleSplitsChanges and are kept for the reader's lifetime. fetch
 * visits them in order and may block up to BLOCK_MILLIS on each one. A single pooled connection
 * serves all reads and acknowledgements until close.
 */
package com.redis.flink.source.basic.reader;

import com.redis.flink.source.basic.RedisStreamDataSourceConfig;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.params.XReadGroupParams;
import redis.clients.jedis.resps.StreamEntry;

/**
 * Reads the new entries of its splits' streams as this source's consumer in the consumer group,
 * and acknowledges what it read.
 */
public class RedisStreamSourceSplitReader implements SplitReader<StreamEntry, RedisStreamSourceSplit> {
    // Kept short so that the fetcher stays responsive to new splits, wake-ups and close.
    private static final int BLOCK_MILLIS = 100;
    /**
     * Caps each XREADGROUP reply, so with 250 new entries on one stream, three fetches return 100,
     * 100 and 50 entries.
     */
    private static final int MAX_ENTRIES_PER_FETCH = 100;

    private final JedisPooled jedis;
    private final RedisStreamDataSourceConfig config;
    private final List<RedisStreamSourceSplit> splits = new ArrayList<>();

    public RedisStreamSourceSplitReader(String hostname, int port, RedisStreamDataSourceConfig config) {
        this.jedis = new JedisPooled(hostname, port);
        this.config = config;
    }

    @Override
    public RecordsWithSplitIds<StreamEntry> fetch() {
        RecordsBySplits.Builder<StreamEntry> records = new RecordsBySplits.Builder<>();
        for (RedisStreamSourceSplit split : splits) {
            // UNRECEIVED_ENTRY asks only for entries never delivered to any consumer of the group,
            // so entries delivered earlier but not acknowledged are not read again here.
            List<Map.Entry<String, List<StreamEntry>>> streams = jedis.xreadGroup(config.getConsumerGroup(), config.getConsumerName().toString(),
                XReadGroupParams.xReadGroupParams().count(MAX_ENTRIES_PER_FETCH).block(BLOCK_MILLIS),
                Map.of(split.getStreamName(), StreamEntryID.UNRECEIVED_ENTRY));
            // A null reply means the block timed out without new entries, and this split then adds
            // nothing to the fetch.
            if (streams == null)
                continue;
            for (Map.Entry<String, List<StreamEntry>> stream : streams) {
                for (StreamEntry entry : stream.getValue()) {
                    records.add(split.splitId(), entry);
                }
                // Acknowledging removes the batch's IDs from the group's pending list, so Redis no
                // longer holds these entries as delivered but unprocessed.
                jedis.xack(split.getStreamName(), config.getConsumerGroup(), stream.getValue().stream().map(StreamEntry::getID).toArray(StreamEntryID[]::new));
            }
        }
        // When no split had new entries, this builds a result with no records, and the base reader
        // simply receives no data from this fetch.
        return records.build();
    }

    @Override
    public void handleSplitsChanges(SplitsChange<RedisStreamSourceSplit> splitsChange) {
        // Splits are only ever added and never removed, so every split handed to this reader is
        // polled on each fetch.
        splits.addAll(splitsChange.splits());
    }

    @Override
    public void wakeUp() {
    }

    @Override
    public void close() {
        jedis.close();
    }
}
