/*
 * Statuses of a single payment order, each with a stored integer code. get maps a code back to its
 * constant and returns null for an unknown or null code.
 */
package cn.mirevo.pay.business.status;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 支付订单状态
 */
public enum OrderStatus {
    UNPAID(1, "未支付"),
    PAID(2, "支付成功"),
    CLOSED(3, "已关闭");

    private Integer value;
    private String desc;

    OrderStatus(Integer value, String desc) {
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
     * Built once when the class loads; toMap throws on a duplicate key, so the codes must stay
     * unique.
     */
    private static final Map<Integer, OrderStatus> MAP = Arrays.stream(OrderStatus.values())
            .collect(Collectors.toMap(OrderStatus::getValue, e -> e));

    public static OrderStatus get(Integer value) {
        return MAP.get(value);
    }
}
