/*
 * Calls RedisSink's createWriter and restoreWriter directly with a proxy context, writes items,
 * and counts the entries in the topic's only stream to see when the writer sent them. One test
 * walks through four flush policies: a size buffer, flushing on checkpoint, writing at once, and a
 * time interval. Others restore buffered items through the state serializer and connect with a
 * password, TLS and mTLS to servers whose ports and credentials come from environment variables.
 */
package com.redis.flink.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.redis.flink.RedisMtlsParameters;
import com.redis.flink.sink.RedisSinkJobTest.Item;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.JobInfoImpl;
import org.apache.flink.api.common.TaskInfoImpl;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.StatefulSinkWriter;
import org.apache.flink.api.connector.sink2.WriterInitContext;
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup;
import org.junit.jupiter.api.Test;

/**
 * Drives the writer as Flink's sink operator does: created or restored through RedisSink, fed
 * with write, and flushed before a checkpoint.
 */
class RedisWriterTest {

	/**
	 * A dynamic proxy answering only metric group, task info and job info; any other call throws
	 * UnsupportedOperationException naming the method, so a writer that starts using more of the
	 * context fails here at once.
	 */
	static final WriterInitContext context = (WriterInitContext) Proxy.newProxyInstance(RedisWriterTest.class.getClassLoader(),
		new Class<?>[] {WriterInitContext.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "metricGroup": return UnregisteredMetricsGroup.createSinkWriterMetricGroup();
				case "getTaskInfo": return new TaskInfoImpl("sink", 1, 0, 1, 0);
				case "getJobInfo": return new JobInfoImpl(new JobID(), "job");
				default: throw new UnsupportedOperationException(method.getName());
			}
		});

	static SinkWriter<Item> writer(RedisSinkConfig config) throws Exception {
		// Builds the sink and its writer with no running job, using the proxy context.
		return new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), config).build().createWriter(context);
	}

	static int written(RedisSinkConfig config) throws Exception {
		try (var jedis = config.createJedis()) {
			// Every config here has one partition, so any key, the empty one included, maps to the
			// single stream, and XLEN gives the number of entries written so far.
			return (int) jedis.xlen(config.getStreamKeyForKey(""));
		}
	}

	@Test
	void flushPolicyDecidesWhenPendingMessagesAreWritten() throws Exception {
		RedisSinkConfig buffered = RedisSinkJobTest.config(1).numMessagesToBuffer(3).build();
		SinkWriter<Item> writer = writer(buffered);
		// A null write context is passed, as these items carry no timestamp the writer needs.
		writer.write(new Item("a", 1), null);
		writer.write(new Item("b", 2), null);
		assertEquals(0, written(buffered));
		writer.write(new Item("c", 3), null);
		// With a buffer of 3, the first two writes leave the stream empty and the third fills the
		// buffer, so all three are written together.
		assertEquals(3, written(buffered));

		RedisSinkConfig onCheckpoint = RedisSinkJobTest.config(1).flushOnCheckpoint(true).numMessagesToBuffer(1).build();
		writer = writer(onCheckpoint);
		writer.write(new Item("a", 1), null);
		// Flushing on checkpoint overrides the buffer of 1, so the item stays pending until
		// flush(false), the call Flink makes before a checkpoint.
		assertEquals(0, written(onCheckpoint));
		writer.flush(false);
		assertEquals(1, written(onCheckpoint));

		RedisSinkConfig immediate = RedisSinkJobTest.config(1).build();
		writer = writer(immediate);
		writer.write(new Item("a", 1), null);
		// The default config writes each message as soon as it arrives.
		assertEquals(1, written(immediate));

		RedisSinkConfig interval = RedisSinkJobTest.config(1).flushIntervalMillis(50).build();
		writer = writer(interval);
		writer.write(new Item("a", 1), null);
		assertEquals(0, written(interval));
		Thread.sleep(100);
		writer.write(new Item("b", 2), null);
		// With a 50 ms interval the first item waits; after sleeping 100 ms the next write finds
		// the interval passed and flushes both, giving 2.
		assertEquals(2, written(interval));
	}

	@Test
	void restoredPendingMessagesAreWrittenOnNextFlush() throws Exception {
		RedisSinkConfig config = RedisSinkJobTest.config(1).flushOnCheckpoint(true).build();
		RedisSink<Item> sink = new RedisSinkBuilder<>(new RedisObjectSerializer<Item>(), config).build();
		// The cast exposes snapshotState and restore, which the plain SinkWriter type does not
		// offer.
		StatefulSinkWriter<Item, RedisWriterState<Item>> writer = (StatefulSinkWriter<Item, RedisWriterState<Item>>) sink.createWriter(context);
		writer.write(new Item("a", 1), null);
		writer.write(new Item("b", 2), null);
		List<RedisWriterState<Item>> states = writer.snapshotState(1);
		// The snapshot holds both pending items, and the count of 0 checked after the restore
		// shows close left them unwritten.
		writer.close();

		RedisWriterStateSerializer<Item> serializer = new RedisWriterStateSerializer<>();
		// Round trips the state through its serializer, as checkpoint storage would, before
		// restoring a new writer from it.
		RedisWriterState<Item> restored = serializer.deserialize(serializer.getVersion(), serializer.serialize(states.get(0)));
		StatefulSinkWriter<Item, RedisWriterState<Item>> restoredWriter = sink.restoreWriter(context, List.of(restored));
		assertEquals(0, written(config));
		restoredWriter.flush(false);
		// Both restored items reach Redis on the first flush of the restored writer.
		assertEquals(2, written(config));
	}

	static RedisSinkConfig.RedisSinkConfigBuilder server(String portVariable) {
		// Integer.parseInt throws NumberFormatException when the environment variable is unset, so
		// this test needs all three port variables defined.
		return RedisSinkJobTest.config(1).host("127.0.0.1").port(Integer.parseInt(System.getenv(portVariable)));
	}

	@Test
	void connectsWithUserAndPasswordTlsAndClientCertificates() throws Exception {
		String user = System.getenv("REDIS_TEST_USER");
		String password = System.getenv("REDIS_TEST_PASSWORD");
		RedisMtlsParameters mtls = new RedisMtlsParameters();
		mtls.setClientCertPath(System.getenv("REDIS_TEST_TLS_DIR") + "/client.crt");
		mtls.setClientKeyPath(System.getenv("REDIS_TEST_TLS_DIR") + "/client.key");
		// This password only protects the in-memory key store built from the PEM files; it is not
		// sent to the server.
		mtls.setKeyStorePassword("changeit");

		for (RedisSinkConfig config : List.of(
				server("REDIS_TEST_AUTH_PORT").user(user).password(password).build(),
				server("REDIS_TEST_TLS_PORT").useTls(true).build(),
				server("REDIS_TEST_MTLS_PORT").useTls(true).mtlsParameters(mtls).build())) {
			// Each of the three servers, password, TLS and mTLS, must receive exactly one entry.
			writer(config).write(new Item("a", 1), null);
			assertEquals(1, written(config), config.toString());
		}

		// Without the right password, or without a client certificate where one is required, the write fails.
		SinkWriter<Item> wrongPassword = writer(server("REDIS_TEST_AUTH_PORT").user(user).password("wrong").build());
		// Creating the writer succeeds and the wrong password shows up only at the first write,
		// when the server is first contacted.
		assertThrows(RuntimeException.class, () -> wrongPassword.write(new Item("a", 1), null));
		SinkWriter<Item> noCertificate = writer(server("REDIS_TEST_MTLS_PORT").useTls(true).build());
		// The mTLS server refuses a TLS client that presents no certificate, so this write fails
		// as well.
		assertThrows(RuntimeException.class, () -> noCertificate.write(new Item("a", 1), null));
	}
}
