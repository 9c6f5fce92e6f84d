package com.redis.flink.sink;

/**
 * Ranks which sink events are traced, as NONE, FAILURES and ALL with levels 0 to 2. RedisWriter
 * traces serialization failures above NONE and successful writes only at ALL.
 */
public enum SinkTraceLevel {

    NONE(0),

    FAILURES(1),

    ALL(2);

    private final int level;

    SinkTraceLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    /**
     * Follows Integer.compare, so compare(FAILURES, ALL) is negative and compare(ALL, ALL) is
     * zero.
     */
    public static int compare(SinkTraceLevel level1, SinkTraceLevel level2) {
        return Integer.compare(level1.getLevel(), level2.getLevel());
    }

    public boolean isGreaterThan(SinkTraceLevel other) {
        return this.level > other.getLevel();
    }

    public boolean isLessThan(SinkTraceLevel other) {
        return this.level < other.getLevel();
    }
}
