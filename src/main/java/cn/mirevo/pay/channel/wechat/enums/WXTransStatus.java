/*
 * Lists the three states of a WeChat enterprise transfer, each pairing the channel's status string
 * with a Chinese description.
 */
package cn.mirevo.pay.channel.wechat.enums;

/**
 * 微信企业付款状态
 */
public enum WXTransStatus {
    WX_SUCCESS("SUCCESS", "转账成功"),
    WX_FAILED("FAILED", "转账失败"),
    WX_PROCESSING("PROCESSING", "处理中");

    private String value;
    private String desc;

    WXTransStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns the status string, such as "PROCESSING", to compare against a response field.
     */
    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
