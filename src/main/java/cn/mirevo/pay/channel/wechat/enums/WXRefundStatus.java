/*
 * Names WeChat refund states by their status code, and getInstance turns a code from a refund
 * reply back into its constant.
 */
package cn.mirevo.pay.channel.wechat.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 微信退款状态
 */
public enum WXRefundStatus {

    /**
     * 取值：
     * SUCCESS—退款成功
     * REFUNDCLOSE—退款关闭
     * PROCESSING—退款处理中
     * CHANGE—退款异常
     */
    WX_SUCCESS("SUCCESS", "退款成功"),
    WX_REFUNDCLOSE("REFUNDCLOSE", "退款关闭"),
    WX_PROCESSING("PROCESSING", "退款处理中"),
    WX_CHANGE("CHANGE", "退款异常"),
    ;

    private String value;
    private String desc;

    WXRefundStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * A code-to-constant table built once, when the class loads, from all four constants.
     */
    private static final Map<String,WXRefundStatus> MAP = Arrays.stream(WXRefundStatus.values())
            .collect(Collectors.toMap(WXRefundStatus::getValue, a->a));
    /**
     * Returns null for codes outside the table, e.g. "PROCESSING" gives WX_PROCESSING but "FAIL"
     * gives null.
     */
    public static WXRefundStatus getInstance(String value){
        return MAP.get(value);
    }

}
