/*
 * Holds one stream message as an entry ID, a key and a map of string fields. The key travels
 * inside the entry's field map under a reserved name: of(StreamEntry) pulls it out of that field,
 * and getMessageBody puts it back in.
 */
package com.redis.flink;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

public class RedisMessage  {
        
	private final StreamEntryID streamEntryID;
	private final String key;

	private final Map<String, String> data;

	private static final String KEY_FIELD = "REDIS_FLINK_CONNECTOR_KEY";

	public RedisMessage(StreamEntryID streamEntryID, String key, Map<String, String> data) {
		this.streamEntryID = streamEntryID;
		this.key = key;
		this.data = data;
	}

	public RedisMessage(String key, Map<String, String> data) {
		// A message built without an ID takes StreamEntryID.NEW_ENTRY, which asks the server to
		// assign the ID when the entry is added.
		this.streamEntryID = StreamEntryID.NEW_ENTRY;
		this.key = key;
		this.data = data;
	}

	public static RedisMessage of(String key, Map<String, String> data) {
		return new RedisMessage(key, data);
	}

	public static RedisMessage of(StreamEntry streamEntry) {
		if(!streamEntry.getFields().containsKey(KEY_FIELD))
			throw new IllegalArgumentException("Stream Entry must contain a key field");
		String key = streamEntry.getFields().get(KEY_FIELD);
		// Copy before removing, so the entry's own field map is left untouched and the result
		// holds only payload fields.
		Map<String, String> data = new HashMap<>(streamEntry.getFields());
		data.remove(KEY_FIELD);
		return new RedisMessage(streamEntry.getID(), key, data);
	}

	public Map<String, String> getMessageBody() {
		Map<String, String> messageBody = new HashMap<>(data);
		// Put after copying, so a payload field that uses the reserved name is overwritten by the
		// key.
		messageBody.put(KEY_FIELD, key);
		return messageBody;
	}

	@Override
	public String toString() {
		return "RedisMessage{"
			+ "streamEntryID=" + streamEntryID
			+ ", key='" + key + '\''
			+ ", data=" + data
			+ '}';
	}

	public StreamEntryID getStreamEntryID() {
		return streamEntryID;
	}

	public String getKey() {
		return key;
	}

	public Map<String, String> getData() {
		return data;
	}
}
