/*
 * Statuses of a refund row with their stored codes. REFUND_INIT is 10, while the others run from 1
 * to 4. get maps a code back to its constant and returns null for an unknown code.
 */
package cn.mirevo.pay.business.status;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 退款单状态
 */
public enum RefundStatus {
    REFUND_INIT(10, "新建"),
    REFUNDING(1, "退款处理中"),
    REFUND_SUCCESS(2, "退款成功"),
    REFUND_FAILED(3, "退款失败"),
    REFUND_CANCELED(4, "退款取消");

    private Integer value;
    private String desc;

    RefundStatus(Integer value, String desc) {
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
     * Codes must stay unique; a duplicate would make toMap throw when the class loads.
     */
    private static final Map<Integer, RefundStatus> MAP = Arrays.stream(RefundStatus.values())
            .collect(Collectors.toMap(RefundStatus::getValue, e -> e));

    public static RefundStatus get(Integer value) {
        return MAP.get(value);
    }

    /**
     * 退款终态集合
     */
    private static final Set<Integer> finalStatusSet = Sets.newHashSet(
            REFUND_SUCCESS.getValue(),
            REFUND_FAILED.getValue(),
            REFUND_CANCELED.getValue());

    /**
     * The terminal codes are 2, 3 and 4; REFUND_INIT and REFUNDING are not terminal. Each call
     * returns the same set instance.
     */
    public static Set<Integer> getFinalStatusSet() {
        return finalStatusSet;
    }
}
