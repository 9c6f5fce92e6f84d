/*
 * Buffers incoming records in memory and appends them to Redis streams with XADD through a pooled
 * Jedis client. write adds each record to pendingMessages and calls flush when shouldFlush allows
 * it. flush serializes each buffered record, picks the target stream from the serialized key and
 * trims the sent records from the buffer afterwards. snapshotState captures records not yet
 * flushed in a RedisWriterState, and the recovery constructor reloads them into the buffer. When
 * tracing is configured, flush builds one span per record and publishes it through the metric
 * group.
 */
package com.redis.flink.sink;

import com.redis.flink.RedisMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.JobInfo;
import org.apache.flink.api.common.TaskInfo;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.StatefulSinkWriter;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.traces.Span;
import org.apache.flink.traces.SpanBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.StreamEntryID;

/**
 * Writer that writes to Redis
 * <p>The writer uses blocking Jedis calls, so the flush method returns only after
 * all pending messages have been written.
 * @param <IN> type of the message
 */
public class RedisWriter<IN> implements SinkWriter<IN>, StatefulSinkWriter<IN, RedisWriterState<IN>> {

    private static final Logger LOG = LoggerFactory.getLogger(RedisWriter.class);
    private final RedisSinkConfig config;
    private final RedisSerializer<IN> serializer;

    private final RedisKeyExtractor<IN> keyExtractor;
    private final JedisPooled jedis;
    /**
     * Holds records accepted by write but not yet appended. It is filled from restored state,
     * trimmed by flush and wrapped by each snapshot.
     */
    private final List<IN> pendingMessages;
    private final MetricGroup metricGroup;

    /**
     * Wall-clock time of the last completed flush, used by the interval check in shouldFlush. It
     * is set at construction, so the first interval counts from start-up.
     */
    private long lastFlushTime;
    /**
     * Both trace fields stay NONE unless the sink config carries a trace configuration, and at
     * NONE flush publishes no spans.
     */
    private SinkTraceContents traceContents = SinkTraceContents.NONE;
    private SinkTraceLevel traceLevel = SinkTraceLevel.NONE;
    private final TaskInfo taskInfo;
    private final JobInfo jobInfo;

    /**
     * Constructor for RedisWriter
     * @param serializer user-defined serializer for converting message to Redis Stream wire format
     * @param config configuration for this instance of RedisSink
     *
     * @throws Exception on connection failure
     */
    public RedisWriter(RedisSerializer<IN> serializer, RedisSinkConfig config, RedisKeyExtractor<IN> keyExtractor,
                       MetricGroup metricGroup,
                       TaskInfo taskInfo,
                       JobInfo jobInfo) throws Exception {
        // Starts from an empty state collection, so the buffer begins empty.
        this(serializer, config, new ArrayList<>(), keyExtractor, metricGroup, taskInfo, jobInfo);
    }

    /**
     * Constructor for RedisWriter with recovered state
     * @param serializer user-defined serializer for converting message to Redis Stream wire format
     * @param config configuration for this instance of RedisSink
     * @param state list of recovered states
     * @throws Exception on recovery failure
     */
    public RedisWriter(RedisSerializer<IN> serializer,
                       RedisSinkConfig config,
                       Collection<RedisWriterState<IN>> state,
                       RedisKeyExtractor<IN> keyExtractor,
                       MetricGroup metricGroup,
                       TaskInfo taskInfo,
                       JobInfo jobInfo) throws Exception {
        this.serializer = serializer;
        this.config = config;
        // The client is created once per writer and is released only in close.
        this.jedis = config.createJedis();
        this.keyExtractor = keyExtractor;
        this.taskInfo = taskInfo;
        this.jobInfo = jobInfo;
        this.pendingMessages = new ArrayList<>();
        this.metricGroup = metricGroup;
        this.lastFlushTime = System.currentTimeMillis();
        // Restored states are concatenated in iteration order, so their records sit in the buffer
        // ahead of any new input.
        for (RedisWriterState<IN> sinkState : state) {
            pendingMessages.addAll(sinkState.getPendingMessages());
        }
        if (config.getTraceConfiguration() != null) {
            traceLevel = config.getTraceConfiguration().getLevel();
            traceContents = config.getTraceConfiguration().getContents();
        }

    }

    @Override
    public void write(IN in, Context context) throws IOException, InterruptedException {
        // The record is buffered first, so a flush on every write still sends it through the same
        // loop in flush.
        pendingMessages.add(in);
        if (shouldFlush()) {
            flush(false);
        }
    }

    /**
     * Returns false whenever flush-on-checkpoint is set, which leaves flushing to Flink's own
     * flush calls. Otherwise it flushes when the buffer reaches numMessagesToBuffer (if positive),
     * when more than flushIntervalMillis have passed since the last flush (if positive), or on
     * every write when both are zero. Example: a buffer size of 3 with interval 0 flushes on the
     * third write. The interval is only checked inside write, so an idle writer does not flush by
     * time.
     */
    private boolean shouldFlush() {
        return !config.isFlushOnCheckpoint() && (
                (config.getNumMessagesToBuffer() > 0 && pendingMessages.size() >= config.getNumMessagesToBuffer())
                || (config.getFlushIntervalMillis() > 0 && ((System.currentTimeMillis() - lastFlushTime) > config.getFlushIntervalMillis()))
                || (config.getNumMessagesToBuffer() == 0 && config.getFlushIntervalMillis() == 0));
    }

    /**
     * Flink also calls this before a checkpoint and at end of input; endOfInput is ignored.
     */
    @Override
    public void flush(boolean endOfInput) {
        // Iterates over a copy so the buffer can be trimmed after the loop. If a Redis write
        // throws, the exception leaves the loop before the trim, and every record stays buffered,
        // including records already appended.
        List<IN> messagesToSend = new ArrayList<>(pendingMessages);
        for (IN msg: messagesToSend) {
            // Builds a fresh span for each record; it is published only when tracing is on and
            // some attribute was recorded.
            SpanBuilder spanBuilder = Span.builder(RedisWriter.class, "Redis Sink Flush Loop");
            boolean spanBuilderHasAttributes = false;
            spanBuilder.setStartTsMillis(System.currentTimeMillis());
            try {
                RedisMessage serializedMessage;
                try {
                    // With a key extractor, the serializer also receives the generated key.
                    if (keyExtractor != null) {
                        serializedMessage = serializer.Serialize(msg, keyExtractor.generateKey(msg));
                    } else {
                        serializedMessage = serializer.Serialize(msg);
                    }
                    // On success, only the ALL level records the key and the full message.
                    if (traceLevel == SinkTraceLevel.ALL) {
                        spanBuilder.setAttribute("key", serializedMessage.getKey()).setAttribute("message", serializedMessage.toString());
                        spanBuilderHasAttributes = true;
                    }
                } catch (Exception e) {
                    // Handle serialization errors gracefully
                    LOG.error("Failed to serialize message: {}", msg, e);
                    spanBuilder.setAttribute("Serialization error", e.toString());
                    // A record that fails to serialize is skipped rather than failing the flush,
                    // and it is still removed from the buffer at the end. If a
                    // failed-serialization stream is configured, the exception text is appended
                    // there, not the record.
                    if (config.getFailedSerializationStreamName() != null) {
                        jedis.xadd(config.getFailedSerializationStreamName(), StreamEntryID.NEW_ENTRY, Map.of("SERIALIZATION_ERROR", e.toString()));
                    }
                    // Serialization failures are traced at both the FAILURES and ALL levels.
                    if (traceLevel.isGreaterThan(SinkTraceLevel.NONE)) {
                        spanBuilder.setAttribute("serialization error", e.toString());
                        spanBuilderHasAttributes = true;
                    }
                    // continue still runs the finally block, so the failure span is published.
                    continue;
                }

                // The config maps the serialized key to a stream name, and NEW_ENTRY lets Redis
                // assign the entry ID.
                final StreamEntryID id = jedis.xadd(config.getStreamKeyForKey(serializedMessage.getKey()), StreamEntryID.NEW_ENTRY,
                    serializedMessage.getMessageBody());
                if (traceLevel == SinkTraceLevel.ALL) {
                    spanBuilder.setAttribute("Message written", id.toString());
                    spanBuilderHasAttributes = true;
                }

            } catch (Exception e) {
                // Write failures are logged, marked on the span and rethrown, which skips the
                // remaining records of this flush.
                LOG.error("Failed to write message to Redis: {}", msg, e);
                spanBuilder.setAttribute("Error", e.toString());
                spanBuilderHasAttributes = true;
                throw e;
            } finally {
                // A span is emitted only when tracing is enabled and something was attached to it;
                // contents of METADATA or ALL also add job and task identifiers.
                if (traceLevel != SinkTraceLevel.NONE && spanBuilderHasAttributes) {
                    if (traceContents.isGreaterThan(SinkTraceContents.NONE)) {
                        writeMetadata(spanBuilder);
                    }
                    spanBuilder.setEndTsMillis(System.currentTimeMillis());
                    metricGroup.addSpan(spanBuilder);
                }
            }
        }
        // Reached only if no write threw. removeAll drops every buffered element equal to a sent
        // record, while records added after the copy was taken stay buffered.
        lastFlushTime = System.currentTimeMillis();
        pendingMessages.removeAll(messagesToSend);
    }

    /**
     * Tags a span with the task name and subtask index, the attempt number, the job ID and the job
     * name.
     */
    private void writeMetadata(SpanBuilder spanBuilder) {
        spanBuilder.setAttribute("taskId", taskInfo.getTaskNameWithSubtasks());
        spanBuilder.setAttribute("attemptNumber", taskInfo.getAttemptNumber());
        spanBuilder.setAttribute("jobId", jobInfo.getJobId().toString());
        spanBuilder.setAttribute("jobName", jobInfo.getJobName());
    }

    @Override
    public void close()
    {
        // Closes the Redis client; buffered records are not written here.
        jedis.close();
    }

    @Override
    public List<RedisWriterState<IN>> snapshotState(long checkpointId) throws IOException {
        // The single state wraps the live buffer list itself, and the recovery constructor reloads
        // its records after a restore.
        return new ArrayList<>(Collections.singleton(new RedisWriterState<>(pendingMessages)));
    }
}
