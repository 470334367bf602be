/*
 * Classifies pay messages as order, refund, transfer or refund failure under codes 1 to 4, with
 * getType resolving a code through a static map.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PayMessageType {

    ORDER(1, "下单"),
    REFUND(2, "退款"),
    TRANS(3, "转账"),
    REFUND_FAIL(4, "退款失败"),
    ;

    private Integer value;

    private String desc;

    private static final Map<Integer, PayMessageType> MAP = Arrays.stream(values()).collect(Collectors.toMap(item -> item.getValue(), item -> item));

    PayMessageType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null when no constant has the code, for example 0 or 5.
     */
    public static PayMessageType getType(Integer value) {
        return MAP.get(value);
    }
}
