/*
 * Lists payment channel providers by string code with a display label. PayChannelType refers to
 * these codes through getValue, and get turns a code string back into its constant.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @description 支付渠道终端
 */
public enum PayChannelCode {

    PAY_CHANNEL_CODE_WEIXIN("weixin", "微信"),
    PAY_CHANNEL_CODE_ALIPAY("alipay", "支付宝"),
    PAY_CHANNEL_CODE_CMB("cmb", "招商银行"),
    PAY_CHANNEL_CODE_BOC("boc", "中国银行"),
    PAY_CHANNEL_CODE_OFFLINE("offline", "线下"),
    ;

    private String value;
    private String desc;

    PayChannelCode(String value, String desc) {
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
     * Filled after all constants exist, because enum constants are created before other static
     * fields; a repeated code would make toMap throw while the class loads.
     */
    private static final Map<String, PayChannelCode> MAP =
            Arrays.stream(values()).collect(Collectors.toMap(item -> item.getValue(), item -> item));

    /**
     * Yields null for an unknown or null code.
     */
    public static PayChannelCode get(String value) {
        return MAP.get(value);
    }

}
