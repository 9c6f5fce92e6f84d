/*
 * Turns any object into a message whose single "data" field holds the object's JSON. The mapper
 * comes from the supplier and is transient and built lazily on first use, so only the supplier is
 * serialized along with this class. The one-argument form derives the key from the JSON text; the
 * two-argument form uses the given key. A JSON failure is rethrown as a RuntimeException.
 */
package com.redis.flink.sink;

import com.redis.flink.ObjectMapperSupplier;
import com.redis.flink.RedisMessage;

import java.io.Serializable;
import java.util.Map;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;

public class RedisObjectSerializer<T> implements RedisSerializer<T>, Serializable {

	private transient ObjectMapper objectMapper;
	private final ObjectMapperSupplier objectMapperSupplier;

	public RedisObjectSerializer() {
		this.objectMapperSupplier = ObjectMapper::new;
	}

	public RedisObjectSerializer(ObjectMapperSupplier objectMapperSupplier) {
		this.objectMapperSupplier = objectMapperSupplier;
	}

	@Override
	public RedisMessage Serialize(T obj) {
		// A deserialized instance has a null mapper, so it is rebuilt from the supplier here
		// before the first write.
		if(this.objectMapper == null)
			this.objectMapper = objectMapperSupplier.get();
		try {
			String data = this.objectMapper.writeValueAsString(obj);
			Map<String, String> messageBody = Map.of("data", data);
			// Equal JSON strings always give the same key, so a repeated object gets the same key
			// each time.
			String key = String.valueOf(data.hashCode());
			return RedisMessage.of(key, messageBody);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public RedisMessage Serialize(T obj, String key) {
		if(this.objectMapper == null)
			this.objectMapper = objectMapperSupplier.get();
		try {
			String data = this.objectMapper.writeValueAsString(obj);
			Map<String, String> messageBody = Map.of("data", data);
			return RedisMessage.of(key, messageBody);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}


}
