/*
 * Maps each WeChat Pay trade-type code, such as "NATIVE" or "MWEB", to a constant with a
 * description, and looks constants up by that code.
 */
package cn.mirevo.pay.channel.wechat.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 微信交易类型
 */
public enum TradeType {

    WEIXIN_NATIVE("NATIVE", "微信扫码支付"),
    WEIXIN_APP("APP", "微信app支付"),
    WEIXIN_H5("MWEB", "微信手机网站支付"),
    WEIXIN_JSAPI("JSAPI", "微信公众号支付/微信小程序支付"),
    WEIXIN_PRE_CREATE("MICROPAY", "微信当面付"),
    ;

    /**
     * Built after the constants exist; toMap fails class loading if two constants share a code.
     */
    static Map<String, TradeType> MAP = ImmutableMap.copyOf(
            Arrays.stream(TradeType.values()).collect(Collectors.toMap(TradeType::getValue, e -> e)));

    TradeType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private String value;
    private String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Exact match only: "MWEB" gives WEIXIN_H5, while "mweb" gives null.
     */
    public static TradeType get(String tradeType){
        return MAP.get(tradeType);
    }

}
