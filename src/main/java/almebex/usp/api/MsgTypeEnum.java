/*
 * Message types, each with the int code that senders pass on: 短信 is 1, 邮件 is 2.
 */
package almebex.usp.api;

/**
 * 消息类型枚举
 */
public enum MsgTypeEnum {

    短信(1),
    邮件(2);

    private final int value;
    public int getValue() { return value; }
    MsgTypeEnum(int value) { this.value = value; }
}
