package cn.mirevo.pay.business.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 转账渠道类型
 */
public enum PayTransChannelType {

    /**
     * serviceCode ties each transfer type to the channel code that carries it out. Bank-to-bank
     * uses CMB.
     */
    PAY_TRANS_TYPE_ALILY_TO_ALILY(1, "支付宝转账到支付宝", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),
    PAY_TRANS_TYPE_ALIPAY_TO_BANK(2, "支付宝转账到银行卡", PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue()),
    PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN(3, "微信转账到零钱", PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()),
    PAY_TRANS_TYPE_BANK_TO_BANK(4, "银行卡转账到银行卡", PayChannelCode.PAY_CHANNEL_CODE_CMB.getValue()),
    ;

    /**
     * Lookup table keyed by value, and immutable once built. toMap throws IllegalStateException on
     * a duplicate value, so each value must stay unique.
     */
    static Map<Integer, PayTransChannelType> MAP = ImmutableMap.copyOf(Arrays.stream(values()).collect(Collectors.toMap(PayTransChannelType::getValue, e -> e)));

    private Integer value;
    private String desc;
    private String serviceCode;

    PayTransChannelType(Integer value, String desc, String serviceCode) {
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

    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Returns null for null or an unknown value, so callers must check the result.
     */
    public static PayTransChannelType get(Integer value) {
        return PayTransChannelType.MAP.get(value);
    }
}
