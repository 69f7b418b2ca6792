package dalbelix;

/**
 * Market defaults: times are seconds, amounts are NQT (1 NXT = 100000000 NQT)
 */
public final class Defaults {

    public static final long DEFAULT_EXPIRE_TIME = 30 * 24 * 3600L;
    public static final long DEFAULT_LISTING_EXPIRE_TIME = DEFAULT_EXPIRE_TIME;
    public static final long DEFAULT_BUY_EXPIRE_TIME = 14 * 24 * 3600L;
    public static final long MAX_EXPIRE_TIME = 90 * 24 * 3600L;
    // clock difference allowed between a transaction and the market state
    public static final long TIME_TOLERANCE = 600L;

    // listing fees
    public static final long DEFAULT_FEE = 100000000L;
    public static final long DOUBLE_FEE = 2 * DEFAULT_FEE;

    // confirmations a transaction needs to be seen
    public static final Integer CONFIRMATIONS = 0;

    private Defaults() {}
}
