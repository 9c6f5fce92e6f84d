/*
 * Runs the example against localhost:6379 with standard output captured, then checks that three
 * RedisMessage lines were printed and that o-1's JSON appears under the data field. The finally
 * block restores System.out even when the example throws.
 */
package com.redis.flink.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RedisStreamExampleTest {

	@Test
	void printsTheOrdersItWrote() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RedisStreamExample.main(new String[] {"localhost", "6379"});
		} finally {
			System.setOut(out);
		}
		assertEquals(3, printed.toString().lines().filter(line -> line.startsWith("RedisMessage{")).count(), printed.toString());
		assertTrue(printed.toString().contains("key='o-1', data={data={\"id\":\"o-1\",\"amount\":10}}"), printed.toString());
	}
}
