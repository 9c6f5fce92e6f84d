/*
 * Turns the enumerator's checkpointed state into bytes and back with Java object serialization, so
 * the state object and every split in its list must stay Serializable for a checkpoint to succeed.
 */
package com.redis.flink.source.basic.enumerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * Serializer for state of the enumerator
 */
public class RedisStreamSourceEnumStateSerializer implements SimpleVersionedSerializer<RedisStreamSourceEnumState> {

    @Override
    public int getVersion() {
        // Version 0 is reported for every state, and deserialize reads whatever version it is
        // handed in the same way.
        return 0;
    }

    @Override
    public byte[] serialize(RedisStreamSourceEnumState state) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(state);
        }
        return baos.toByteArray();
    }

    @Override
    public RedisStreamSourceEnumState deserialize(int version, byte[] bytes) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A class missing from the classpath at restore time surfaces as an unchecked
            // RuntimeException, while stream errors stay IOExceptions.
            return (RedisStreamSourceEnumState) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to deserialize RedisStreamSourceEnumState", e);
        }
    }
}
