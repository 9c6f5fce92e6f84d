/*
 * Holds the trace level and trace contents that RedisWriter reads once at construction. Together
 * they decide whether flush builds spans and whether those spans carry job metadata.
 */
package com.redis.flink.sink;

import java.io.Serializable;

public class SinkTraceConfiguration implements Serializable {
    private SinkTraceLevel level;
    private SinkTraceContents contents;

    public SinkTraceLevel getLevel() {
        return level;
    }

    public void setLevel(SinkTraceLevel level) {
        this.level = level;
    }

    public SinkTraceContents getContents() {
        return contents;
    }

    public void setContents(SinkTraceContents contents) {
        this.contents = contents;
    }

    public SinkTraceConfiguration(SinkTraceLevel level, SinkTraceContents contents) {
        this.level = level;
        this.contents = contents;
    }
}
