/*
 * Converts RedisWriterState checkpoints to and from bytes using standard Java object
 * serialization, so the state and every buffered record must be Serializable. serialize writes the
 * whole object graph into a byte array, and deserialize reads it back and casts it to the state
 * type.
 */
package com.redis.flink.sink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * Serializer for state of the sink
 */
public class RedisWriterStateSerializer<IN> implements SimpleVersionedSerializer<RedisWriterState<IN>> {


    @Override
    public int getVersion() {
        // deserialize ignores the version it is given.
        return 0;
    }

    @Override
    public byte[] serialize(RedisWriterState<IN> state) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(state);
            return baos.toByteArray();
        }
    }

    @Override
    public RedisWriterState<IN> deserialize(int version, byte[] bytes) throws IOException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            // The cast is unchecked, so the element types of the restored list are not verified
            // here.
            return (RedisWriterState<IN>) new ObjectInputStream(inputStream).readObject();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to deserialize RedisStreamSourceEnumState", e);
        }
    }
}
