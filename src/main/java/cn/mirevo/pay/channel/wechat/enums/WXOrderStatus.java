/*
 * Names WeChat order states by their status code and turns a returned code back into its constant,
 * using a map built once when the enum loads.
 */
package cn.mirevo.pay.channel.wechat.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 微信交易状态
 */
public enum WXOrderStatus {

    /**
     * SUCCESS—支付成功
     * REFUND—转入退款
     * NOTPAY—未支付
     * CLOSED—已关闭
     * REVOKED—已撤销（付款码支付）
     * USERPAYING--用户支付中（付款码支付）
     * PAYERROR--支付失败(其他原因，如银行返回失败)
     * ACCEPT—已接收，等待扣款
     */
    WX_NOTPAY("NOTPAY", "未支付"),
    WX_SUCCESS("SUCCESS", "支付成功"),
    WX_REFUND("REFUND", "转入退款"),
    WX_CLOSED("CLOSED", "已关闭"),
    WX_REVOKED("REVOKED", "已撤销（付款码支付）"),
    WX_USERPAYING("USERPAYING", "用户支付中（付款码支付）"),
    WX_PAYERROR("PAYERROR", "支付失败(其他原因，如银行返回失败)"),
    WX_ACCEPT("ACCEPT", "已接收，等待扣款"),
    ;

    private String value;
    private String desc;

    WXOrderStatus(String value, String desc) {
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
     * Keyed by the code string; duplicate codes would make toMap throw during class
     * initialisation.
     */
    private static final Map<String,WXOrderStatus> MAP = Arrays.stream(WXOrderStatus.values())
            .collect(Collectors.toMap(WXOrderStatus::getValue, a->a));
    /**
     * The lookup is exact and case-sensitive: "SUCCESS" gives WX_SUCCESS, while an unknown code or
     * null gives null, so callers must handle a null result.
     */
    public static WXOrderStatus getWXOrderStatus(String value){
        return MAP.get(value);
    }

}
