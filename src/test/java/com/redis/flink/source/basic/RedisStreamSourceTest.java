/*
 * Checks that Redis stream entries reach a Flink job through a consumer group, and that the split
 * enumerator hands out the stream's one split correctly. The first test writes three entries,
 * reads them with a parallel job and checks keys, payload and acknowledgement. The second drives
 * the enumerator with a fake context that records assignments, then checks group creation,
 * assignment, reassignment after a split is handed back, and restore from a snapshot.
 */
package com.redis.flink.source.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.redis.flink.RedisMessage;
import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumState;
import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumStateSerializer;
import com.redis.flink.source.basic.enumerator.RedisStreamSourceEnumerator;
import com.redis.flink.source.basic.split.RedisStreamSourceSplit;
import com.redis.flink.source.basic.split.RedisStreamSourceSplitSerializer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.StreamEntryID;

class RedisStreamSourceTest {
	/**
	 * Both tests need a Redis server running on localhost:6379.
	 */
	private static final JedisPooled jedis = new JedisPooled("localhost", 6379);

	@Test
	void readsStreamThroughConsumerGroupAsRedisMessages() throws Exception {
		// A random stream name gives each run a fresh stream and group, so entries from earlier
		// runs can't change the counts.
		String topic = "source-" + UUID.randomUUID();
		// Each entry stores its key under the connector's key field; the later assertion expects
		// getData to hold only the remaining data field.
		for (String key : List.of("k1", "k2", "k3"))
			jedis.xadd(topic, StreamEntryID.NEW_ENTRY, Map.of("REDIS_FLINK_CONNECTOR_KEY", key, "data", "v-" + key));

		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		env.setParallelism(2);
		RedisStreamSource<RedisMessage> source = new RedisStreamSourceBuilder<RedisMessage>("localhost", 6379, topic, "group").build();
		// Collecting exactly three records matches the three entries written, so the job stops
		// after reading them.
		List<RedisMessage> messages = env.fromSource(source, WatermarkStrategy.noWatermarks(), "redis", TypeInformation.of(RedisMessage.class)).executeAndCollect(3);

		assertEquals(Set.of("k1", "k2", "k3"), messages.stream().map(RedisMessage::getKey).collect(Collectors.toSet()));
		assertEquals(Map.of("data", "v-k1"), messages.stream().filter(m -> m.getKey().equals("k1")).findFirst().orElseThrow().getData());
		assertEquals(0, jedis.xpending(topic, "group").getTotal(), "what was read is acknowledged");
	}

	@Test
	void enumeratorAssignsSplitOnceAndAgainAfterItIsHandedBack() throws Exception {
		String topic = "enumerator-" + UUID.randomUUID();
		List<String> assignments = new ArrayList<>();
		// Any context call other than assignSplit throws, so these steps must only assign splits;
		// each assignment is recorded as "splitId->subtask".
		@SuppressWarnings("unchecked")
		SplitEnumeratorContext<RedisStreamSourceSplit> context = (SplitEnumeratorContext<RedisStreamSourceSplit>) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {SplitEnumeratorContext.class}, (proxy, method, args) -> {
				if (!method.getName().equals("assignSplit"))
					throw new UnsupportedOperationException(method.getName());
				assignments.add(((RedisStreamSourceSplit) args[0]).splitId() + "->" + args[1]);
				return null;
			});
		RedisStreamDataSourceConfig config = new RedisStreamDataSourceConfig(topic, "group", UUID.randomUUID());
		RedisStreamSourceEnumerator enumerator = new RedisStreamSourceEnumerator(context, config, "localhost", 6379);
		enumerator.start();
		// A second start keeps the existing group.
		new RedisStreamSourceEnumerator(context, config, "localhost", 6379).start();
		assertEquals(1, jedis.xinfoGroups(topic).size());

		RedisStreamSourceEnumStateSerializer stateSerializer = new RedisStreamSourceEnumStateSerializer();
		// The state is taken before any reader registers and round-tripped through the serializer,
		// so it still holds the unassigned split for the restore at the end.
		RedisStreamSourceEnumState unassigned = stateSerializer.deserialize(0, stateSerializer.serialize(enumerator.snapshotState(1)));
		// Two readers register but only subtask 0 receives a split.
		enumerator.addReader(0);
		enumerator.addReader(1);
		assertEquals(List.of(topic + "->0"), assignments);
		// Once assigned, the split no longer appears in the snapshot.
		assertEquals(0, enumerator.snapshotState(2).getUnassignedSplits().size());

		RedisStreamSourceSplitSerializer splitSerializer = new RedisStreamSourceSplitSerializer();
		RedisStreamSourceSplit split = splitSerializer.deserialize(0, splitSerializer.serialize(new RedisStreamSourceSplit(topic)));
		// Handing the split back marks it unassigned, so the next reader to register, subtask 1,
		// receives it.
		enumerator.addSplitsBack(List.of(split), 0);
		enumerator.addReader(1);
		assertEquals(List.of(topic + "->0", topic + "->1"), assignments);

		// Restored from the state taken before any reader registered, the enumerator assigns the split again.
		new RedisStreamSourceEnumerator(context, config, unassigned, "localhost", 6379).addReader(2);
		assertEquals(List.of(topic + "->0", topic + "->1", topic + "->2"), assignments);
	}
}
