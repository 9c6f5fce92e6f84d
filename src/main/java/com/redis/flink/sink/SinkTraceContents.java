package com.redis.flink.sink;

/**
 * Ranks how much context a traced span carries, as NONE < METADATA < ALL by an integer level.
 * RedisWriter adds job and task metadata whenever the contents rank above NONE.
 */
public enum SinkTraceContents {

    NONE(0),

    METADATA(1),

    ALL(2);

    private int level = 0;

    SinkTraceContents(int level) {
        this.level = level;
    }

    /**
     * Like Integer.compare, it returns a negative value for compare(NONE, ALL).
     */
    public static int compare(SinkTraceContents level1, SinkTraceContents level2) {
        return Integer.compare(level1.level, level2.level);
    }

    public boolean isGreaterThan(SinkTraceContents other) {
        return this.level > other.level;
    }

    public boolean isLessThan(SinkTraceContents other) {
        return this.level < other.level;
    }

}
