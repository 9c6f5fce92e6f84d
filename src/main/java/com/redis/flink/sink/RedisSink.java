/*
 * Flink Sink2 entry point that builds writers from a serializer, an optional key extractor and a
 * connection config. createWriter starts a writer with no prior state. restoreWriter hands the
 * restored writer states to the new writer. Both methods wrap any construction failure in a
 * RuntimeException. getWriterStateSerializer supplies the versioned serializer that Flink uses to
 * store and reload those states.
 */
package com.redis.flink.sink;

import java.io.IOException;
import java.util.Collection;

import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.StatefulSinkWriter;
import org.apache.flink.api.connector.sink2.SupportsWriterState;
import org.apache.flink.api.connector.sink2.WriterInitContext;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisSink<IN>
		implements Sink<IN>, SupportsWriterState<IN, RedisWriterState<IN>> {
	private static final Logger log = LoggerFactory.getLogger(RedisSink.class);

	private final RedisSerializer<IN> serializer;
	private final RedisKeyExtractor<IN> keyExtractor;
	private final RedisSinkConfig config;

	/**
	 * keyExtractor may be null when the builder was never given one. It is passed to the
	 * writer unchanged.
	 */
	public RedisSink(RedisSerializer<IN> serializer, RedisKeyExtractor<IN> keyExtractor, RedisSinkConfig config) {
		this.serializer = serializer;
		this.keyExtractor = keyExtractor;
		this.config = config;
	}

	@Override
	public StatefulSinkWriter<IN, RedisWriterState<IN>> restoreWriter(
			WriterInitContext writerInitContext, Collection<RedisWriterState<IN>> states)
			throws IOException {
		log.info("Restoring Redis sink writer with config: {}", config);
		try {
			// Each writer gets the subtask's metric group, task info and job info from the init
			// context, along with the serializer, config and extractor that all writers share.
			return new RedisWriter<>(this.serializer, this.config, states, this.keyExtractor, writerInitContext.metricGroup(), writerInitContext.getTaskInfo(), writerInitContext.getJobInfo());
		} catch (Exception e) {
			// Constructor exceptions, checked ones included, surface as an unchecked
			// RuntimeException rather than as the declared IOException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public SimpleVersionedSerializer<RedisWriterState<IN>> getWriterStateSerializer() {
		log.info("Creating Redis writer state serializer");
		return new RedisWriterStateSerializer<>();
	}

	@Override
	public SinkWriter<IN> createWriter(WriterInitContext context) throws IOException {
		log.info("Creating Redis sink writer with config: {}", config);
		try {
			return new RedisWriter<>(this.serializer, this.config, this.keyExtractor, context.metricGroup(), context.getTaskInfo(), context.getJobInfo());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
