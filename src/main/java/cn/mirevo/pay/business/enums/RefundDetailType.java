/*
 * Distinguishes refund details from transfer details by codes 0 and 1. getByType resolves a code
 * through a map built when the class loads and returns null for anything else.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum  RefundDetailType {

    REFUND(0, "退款"),

    TRANS(1, "转账");

    private Integer type;

    private String desc;

    private static final Map<Integer, RefundDetailType> MAP = Arrays.stream(values()).collect(Collectors.toMap(item -> item.getType(), item -> item));

    RefundDetailType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public static RefundDetailType getByType(Integer type) {
        return MAP.get(type);
    }

}
