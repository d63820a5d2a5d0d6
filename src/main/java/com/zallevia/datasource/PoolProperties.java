package com.zallevia.datasource;

/**
 * The settings a ConnectionPool is built with. Sizes and times are read when the pool starts.
 */
public class PoolProperties {
    public String user;
    public String password;
    /** Any non-empty query switches validation of a free connection on before it is reused. */
    public String validationQuery;
    public int initialSize;
    public int maxSize;
    public int minSize;
    /** Seconds a free connection may stay unused before the pool closes it. */
    public int maxIdleTime;
    /** Seconds between two maintenance passes of the pool. */
    public int cycleSeconds;
    public String pooling;

    public PoolProperties() {
    }
}
