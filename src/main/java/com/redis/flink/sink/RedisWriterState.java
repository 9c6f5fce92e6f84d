package com.redis.flink.sink;

import java.io.Serializable;
import java.util.List;

/**
 * represents the state of the Sink that has been recorded on checkpoint
 * @param <IN> type of the message sent to sink
 */
public class RedisWriterState<IN> implements Serializable {

    /**
     * Messages buffered but not written at checkpoint time. Their type must be Serializable for
     * Java serialization.
     */
    private final List<IN> pendingMessages;

    public RedisWriterState(List<IN> unsentMessages) {
        pendingMessages = unsentMessages;
    }

    public List<IN> getPendingMessages() {
        return pendingMessages;
    }
}
