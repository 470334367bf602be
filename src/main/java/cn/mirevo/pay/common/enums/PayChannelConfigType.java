/*
 * Tells which key set a channel configuration belongs to, an ordinary merchant with code 0 or a
 * service provider with code 1. getByType maps a stored code back into its constant through a map
 * built at class load.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 普通商户的apiV3Key为商户秘钥
 * 服务商为服务商api密钥
 */
public enum PayChannelConfigType {

    MERCHANT(0,"普通商户"),
    PROVIDER(1,"服务商");

    private Integer type;
    private String desc;

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    PayChannelConfigType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Holds every constant keyed by its type. Codes other than 0 and 1, and null, give null, so a
     * lookup never throws for bad input.
     */
    private static final Map<Integer, PayChannelConfigType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getType(), item -> item));

    public static PayChannelConfigType getByType(Integer type){
        return MAP.get(type);
    }
}
