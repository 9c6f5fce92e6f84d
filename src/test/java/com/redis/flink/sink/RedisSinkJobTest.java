/*
 * Each test builds topics with random names so runs never see each other's entries, attaches one
 * or more sinks to a job of parallelism 1, runs it to completion, and then reads the streams back
 * with XRANGE. Streams of a topic are read by index, from 0 up to numPartitions minus 1. The
 * tracing tests route spans through a reporter that Flink builds from its class name, with the
 * collected spans kept in a static list that both the reporter and the test reach.
 */
package com.redis.flink.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redis.flink.ObjectMapperSupplier;
import com.redis.flink.RedisMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.MetricConfig;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.PropertyNamingStrategies;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.traces.Span;
import org.apache.flink.traces.reporter.TraceReporter;
import org.apache.flink.traces.reporter.TraceReporterFactory;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.resps.StreamEntry;

/**
 * The sink as a Flink job uses it: each test runs a bounded job in a local environment against
 * the Redis server on localhost:6379.
 */
class RedisSinkJobTest {
	/**
	 * One connection, shared by every test, used only to read back what the sinks wrote.
	 */
	private static final JedisPooled jedis = new JedisPooled("localhost", 6379);

	/** A Flink POJO; its name "bad" makes Jackson fail. */
	public static class Item implements Serializable {
		public String name;
		public int count;

		public Item() {}

		Item(String name, int count) {
			this.name = name;
			this.count = count;
		}

		/**
		 * Jackson reads name through this getter rather than the public field, so the throw
		 * happens during serialization.
		 */
		public String getName() {
			if ("bad".equals(name))
				throw new IllegalStateException("cannot serialize " + name);
			return name;
		}
	}

	static RedisSinkConfig.RedisSinkConfigBuilder config(int numPartitions) {
		// A fresh UUID topic per call keeps tests independent; the builder is returned so each
		// test can add its own settings.
		return RedisSinkConfig.builder().topicName("test-" + UUID.randomUUID()).numPartitions(numPartitions);
	}

	static StreamExecutionEnvironment env(Configuration configuration) {
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(configuration);
		// With parallelism 1 each sink has a single writer, so buffer sizes and span counts below
		// refer to one writer.
		env.setParallelism(1);
		return env;
	}

	static List<StreamEntry> entries(String stream) {
		// The range from "-" to "+" covers the whole stream, and a stream never written yields an
		// empty list.
		return jedis.xrange(stream, "-", "+");
	}

	static List<StreamEntry> allEntries(RedisSinkConfig config) {
		List<StreamEntry> all = new ArrayList<>();
		// Summing every partition's stream counts all entries of the topic no matter which
		// partition each key picked.
		for (int i = 0; i < config.getNumPartitions(); i++)
			all.addAll(entries(config.getTopicName() + ":" + i));
		return all;
	}

	@Test
	void sinksObjectsAsJsonKeyedByHashOrExtractor() throws Exception {
		RedisSinkConfig hashed = config(3).build();
		RedisSinkConfig extracted = config(3).build();
		StreamExecutionEnvironment env = env(new Configuration());
		DataStream<Item> items = env.fromData(new Item("a", 1), new Item("b", 2));
		// Without a key extractor the key is derived from the JSON, as traced below; the second
		// sink keys each item by its name instead.
		items.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), hashed).build());
		// Upper camel case renames the JSON properties, so the second sink writes "Name" and
		// "Count".
		ObjectMapperSupplier upperCamel = () -> new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE);
		items.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(upperCamel), extracted).keyExtractor(item -> item.name).build());
		env.execute();

		String json = new ObjectMapper().writeValueAsString(new Item("a", 1));
		// The expected key is the decimal string of the hashCode of the default mapper's JSON, and
		// getStreamKeyForKey turns it into the stream that must hold the entry.
		String key = String.valueOf(json.hashCode());
		assertEquals(List.of(Map.of("data", json, "REDIS_FLINK_CONNECTOR_KEY", key)),
			entries(hashed.getStreamKeyForKey(key)).stream().map(StreamEntry::getFields).filter(f -> f.get("data").contains("\"a\"")).collect(Collectors.toList()));
		assertEquals(2, allEntries(hashed).size());

		List<StreamEntry> b = entries(extracted.getStreamKeyForKey("b"));
		assertTrue(b.stream().anyMatch(e -> e.getFields().equals(Map.of("data", "{\"Name\":\"b\",\"Count\":2}", "REDIS_FLINK_CONNECTOR_KEY", "b"))), b.toString());
		// Each sink wrote both items, spread over whatever partitions their keys picked.
		assertEquals(2, allEntries(extracted).size());
	}

	@Test
	void passesMessagesThroughAndSkipsThoseWhoseKeyDiffersFromExtractor() throws Exception {
		RedisSinkConfig config = config(2).build();
		StreamExecutionEnvironment env = env(new Configuration());
		env.fromData(RedisMessage.of("k1", new HashMap<>(Map.of("f", "v1"))), RedisMessage.of("k2", new HashMap<>(Map.of("f", "v2"))))
			.sinkTo(new RedisSinkBuilder<>(new RedisPassthroughSerializer(), config).keyExtractor(message -> "k1").build());
		env.execute();

		// The passthrough serializer keeps the message's fields as they are and only adds the key
		// field.
		assertEquals(List.of(Map.of("f", "v1", "REDIS_FLINK_CONNECTOR_KEY", "k1")),
			allEntries(config).stream().map(StreamEntry::getFields).collect(Collectors.toList()));
	}

	@Test
	void boundedJobWritesWhatIsBufferedAtEndOfInput() throws Exception {
		// Three items never fill a buffer of 100, and no checkpoint is enabled for this job, so
		// the end of input is the only flush for both sinks.
		RedisSinkConfig buffered = config(1).numMessagesToBuffer(100).build();
		RedisSinkConfig onCheckpoint = config(1).flushOnCheckpoint(true).build();
		StreamExecutionEnvironment env = env(new Configuration());
		DataStream<Item> items = env.fromData(new Item("a", 1), new Item("b", 2), new Item("c", 3));
		items.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), buffered).build());
		items.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), onCheckpoint).build());
		env.execute();

		assertEquals(3, allEntries(buffered).size());
		assertEquals(3, allEntries(onCheckpoint).size());
	}

	@Test
	void unserializableObjectIsSkippedAndReportedToFailureStream() throws Exception {
		String failures = "failures-" + UUID.randomUUID();
		// The failure stream has its own name outside the topic, so allEntries does not count it.
		RedisSinkConfig config = config(1).failedSerializationStreamName(failures).build();
		StreamExecutionEnvironment env = env(new Configuration());
		env.fromData(new Item("a", 1), new Item("bad", 2), new Item("c", 3))
			.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), config).build());
		env.execute();

		// "a" and "c" are written, while "bad" is skipped without failing the job.
		assertEquals(2, allEntries(config).size());
		List<StreamEntry> errors = entries(failures);
		assertEquals(1, errors.size());
		// The failure entry's SERIALIZATION_ERROR field holds the error text, which includes the
		// exception message thrown by the getter.
		assertTrue(errors.get(0).getFields().get("SERIALIZATION_ERROR").contains("cannot serialize bad"));
	}

	/** Collects the writer's spans from the trace reporter that the Flink configuration names. */
	public static class CollectingTraceReporter implements TraceReporter, TraceReporterFactory {
		/**
		 * Static because Flink creates the reporter itself from the factory's class name, and this
		 * list is the only way the test can reach the spans it reports; access is synchronized
		 * because spans arrive on Flink's threads.
		 */
		static final List<Span> spans = new ArrayList<>();

		@Override
		public TraceReporter createTraceReporter(Properties properties) {
			return this;
		}

		@Override
		public void open(MetricConfig metricConfig) {}

		@Override
		public void close() {}

		@Override
		public void notifyOfAddedSpan(Span span) {
			// Keeps only spans whose scope is the writer's class name, so spans from the rest of
			// Flink do not change the counts.
			if (span.getScope().equals(RedisWriter.class.getCanonicalName())) {
				synchronized (spans) {
					spans.add(span);
				}
			}
		}
	}

	static List<Map<String, Object>> traceJob(SinkTraceConfiguration... traceConfigurations) throws Exception {
		Configuration configuration = new Configuration();
		// Registers a reporter named "collect" whose factory is this class, so Flink hands every
		// span to CollectingTraceReporter.
		configuration.setString("traces.reporter.collect.factory.class", CollectingTraceReporter.class.getName());
		StreamExecutionEnvironment env = env(configuration);
		DataStream<Item> items = env.fromData(new Item("a", 1), new Item("bad", 2));
		for (SinkTraceConfiguration traceConfiguration : traceConfigurations)
			items.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), config(1).traceConfiguration(traceConfiguration).build()).build());
		synchronized (CollectingTraceReporter.spans) {
			// Clearing before the job runs keeps spans from a previous call out of this result.
			CollectingTraceReporter.spans.clear();
		}
		env.execute("traced");
		synchronized (CollectingTraceReporter.spans) {
			return CollectingTraceReporter.spans.stream().map(Span::getAttributes).collect(Collectors.toList());
		}
	}

	@Test
	void spansFollowTraceLevelAndContents() throws Exception {
		// ALL with METADATA yields one span per item: one for "a" written and one for the
		// serialization error of "bad", two in total.
		List<Map<String, Object>> all = traceJob(new SinkTraceConfiguration(SinkTraceLevel.ALL, SinkTraceContents.METADATA));
		assertEquals(2, all.size(), all.toString());
		Map<String, Object> written = all.stream().filter(a -> a.containsKey("Message written")).findFirst().orElseThrow();
		// Metadata contents add the key, the message and the job name to the span's attributes.
		assertTrue(written.containsKey("key") && written.containsKey("message"), written.toString());
		assertEquals("traced", written.get("jobName"));
		assertTrue(all.stream().anyMatch(a -> a.containsKey("serialization error") && a.containsKey("taskId")), all.toString());

		// The sink without a trace configuration adds no span of its own.
		List<Map<String, Object>> failures = traceJob(new SinkTraceConfiguration(SinkTraceLevel.FAILURES, SinkTraceContents.NONE), null);
		// FAILURES level reports only the error span for "bad", and NONE contents leave out the
		// job name.
		assertEquals(1, failures.size(), failures.toString());
		assertTrue(failures.get(0).containsKey("serialization error"));
		assertFalse(failures.get(0).containsKey("jobName"));
	}
}
