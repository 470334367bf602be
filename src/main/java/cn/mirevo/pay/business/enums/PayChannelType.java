/*
 * Enumerates concrete payment methods, each with a unique integer code, a display label and the
 * string code of the provider it belongs to, taken from PayChannelCode. Several types share one
 * provider; for example values 1 to 6 all carry the weixin code. get resolves an integer code
 * through a read-only map built when the enum loads.
 */
package cn.mirevo.pay.business.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @description 支付渠道类型
 */
public enum PayChannelType {

    WEIXIN_NATIVE(1, "微信扫码支付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    WEIXIN_APP(2, "微信APP支付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    WEIXIN_H5(3, "微信手机网站支付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    WEIXIN_JSAPI(4, "微信公众号支付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    WEIXIN_WEAPPLET(5, "微信小程序支付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    WEIXIN_PRE_CREATE(6, "微信当面付", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),

    ALIPAY_PRE_CREATE(7, "支付宝当面付-扫码支付", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),
    ALIPAY_APP(8, "支付宝APP支付", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),
    ALIPAY_WAP(9, "支付宝手机网站支付", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),
    ALIPAY_PAGE(10, "支付宝电脑网站支付", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),

    OFFLINE_CASH(11, "线下支付", PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),
    OFFLINE_POS(12, "线下POS机刷卡", PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),
    OFFLINE_QW_PAYMENT_CODE(13, "企业微信在线支付", PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),
    OFFLINE_REMAIN(14, "线下结余支付", PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),
    OFFLINE_HIGH_SCHOOL(15, "高校收款", PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),

    CMB_SCAN_PAY(16, "招商银行收款码", PayChannelCode.PAY_CHANNEL_CODE_CMB.getValue()),

    BOC_SCAN_PAY(17, "中国银行收款码", PayChannelCode.PAY_CHANNEL_CODE_BOC.getValue()),
    ;

    /**
     * Collects code-to-constant pairs, then copies them into a Guava ImmutableMap, so put or
     * remove calls on the map throw. If two constants shared a code, toMap would fail class
     * loading.
     */
    static Map<Integer, PayChannelType> MAP = ImmutableMap.copyOf(Arrays.stream(values()).collect(Collectors.toMap(PayChannelType::getValue, e -> e)));

    private Integer value;
    private String desc;
    private String serviceCode;

    PayChannelType(Integer value, String desc, String serviceCode) {
        this.value = value;
        this.desc = desc;
        this.serviceCode = serviceCode;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the provider's code string, such as alipay for values 7 to 10, not a PayChannelCode
     * constant; pass it to PayChannelCode.get to obtain the constant.
     */
    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Returns null for unknown codes such as 0 or 18.
     */
    public static PayChannelType get(Integer value) {
        return PayChannelType.MAP.get(value);
    }

}
