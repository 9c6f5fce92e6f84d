/*
 * Runs two jobs one after the other on the same environment. The first is a bounded job that
 * writes three orders as JSON with the sink to a topic created fresh for this run. The second
 * reads the topic's only stream with the source, and executeAndCollect returns once three messages
 * have arrived, which are then printed.
 */
package com.redis.flink.example;

import com.redis.flink.RedisMessage;
import com.redis.flink.sink.RedisObjectSerializer;
import com.redis.flink.sink.RedisSinkBuilder;
import com.redis.flink.sink.RedisSinkConfig;
import com.redis.flink.source.basic.RedisStreamSource;
import com.redis.flink.source.basic.RedisStreamSourceBuilder;

import java.io.Serializable;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * Writes a few orders into a topic of one partition with the sink, then reads them back from its
 * stream with the source and prints them. Arguments: [host] [port], by default localhost 6379.
 */
public class RedisStreamExample {

	/**
	 * Public fields and a public no-argument constructor make Order a Flink POJO and let Jackson
	 * write both fields.
	 */
	public static class Order implements Serializable {
		public String id;
		public int amount;

		public Order() {}

		Order(String id, int amount) {
			this.id = id;
			this.amount = amount;
		}
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 6379;
		Order[] orders = {new Order("o-1", 10), new Order("o-2", 25), new Order("o-3", 7)};

		RedisSinkConfig config = RedisSinkConfig.builder().host(host).port(port)
			.topicName("orders-" + System.currentTimeMillis()).numPartitions(1).build();
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		env.fromData(orders)
			.sinkTo(new RedisSinkBuilder<>(new RedisObjectSerializer<Order>(), config).keyExtractor(order -> order.id).build());
		env.execute("write orders");

		// With one partition the sink's only stream is the topic name plus ":0"; "example" names
		// the consumer group, created to read from the first entry, so all three orders are found.
		RedisStreamSource<RedisMessage> source = new RedisStreamSourceBuilder<RedisMessage>(host, port, config.getTopicName() + ":0", "example").build();
		for (RedisMessage message : env.fromSource(source, WatermarkStrategy.noWatermarks(), "read orders", TypeInformation.of(RedisMessage.class))
				.executeAndCollect(orders.length)) {
			System.out.println(message);
		}
	}
}
