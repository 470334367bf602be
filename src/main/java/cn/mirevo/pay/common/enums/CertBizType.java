/*
 * Names the kind of identifier a certificate is bound to, with codes 0, 1 and 2. getByValue
 * resolves a stored code back into its constant through a map built when the enum class loads.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum CertBizType {
    /**
     * 微信支付= mchId
     * 微信登录=appId
     * 支付宝= p_id
     */
    MCH_ID(0,"mchId,商户ID"),
    APP_ID(1,"appId"),
    P_ID(2,"p_id");

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private Integer value;
    private String desc;

    /**
     * Holds every constant keyed by its value. This works because the constants are created before
     * this static field. Any unlisted or null code maps to null.
     */
    private static final Map<Integer,CertBizType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getValue(),item -> item));

    CertBizType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static CertBizType getByValue(Integer value) {
        return MAP.get(value);
    }
}
