package almebex.usp.api;

/**
 * 预警级别枚举
 */
public enum EarlyWarnLevelEnum {

    /**
     * These values are the level codes written into the EarlyWarn MQ message.
     */
    警告(1),
    /**
     * Tests match "EarlyWarn|2|" for 严重错误, so renumbering changes the message text.
     */
    严重错误(2);

    private final int value;
    public int getValue() { return value; }
    EarlyWarnLevelEnum(int value) { this.value = value; }
}
