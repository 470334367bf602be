/*
 * Tells an ordinary merchant, code 0, from a service provider, code 1. getByType maps a stored
 * code back into its constant through a map built when the enum class loads.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 普通商户的sub_mch_id路由为默认值0，服务商为不存在或等于商户号，比如12345678
 */
public enum MchType {
    COMMON(0,"普通商户"),
    PROVIDER(1,"服务商");

    private Integer type;
    private String desc;

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    MchType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Holds each constant keyed by its type. Any code other than 0 or 1, and null, yields null
     * from getByType.
     */
    private static final Map<Integer, MchType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getType(), item -> item));
    public static MchType getByType(Integer type){
        return MAP.get(type);
    }


}
