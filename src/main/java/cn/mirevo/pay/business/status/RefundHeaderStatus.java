/*
 * Enumerates refund order states with integer codes, negative ones for manual audit outcomes, and
 * maps a code back to its constant.
 */
package cn.mirevo.pay.business.status;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 退款订单状态
 */
public enum RefundHeaderStatus {
    REFUND_MARK_DEAL(-3, "标记为已付"),     //手工标记为已退款
    REFUND_REJECT(-2, "退款拒绝"),          //人工拒绝
    REFUND_WAIT_AUDIT(-1, "退款待审计"),     // 待审核状态
    /**
     * Code 10 is declared before code 1, so ordinal order differs from code order; compare by
     * getValue, not by ordinal.
     */
    REFUND_INIT(10, "订单待处理"),           //订单待处理
    REFUND_ING(1, "订单处理中"),             //订单处理中
    REFUND_SUCCESS(2, "全部成功"),           //订单全部退款成功
    REFUND_FAIL(3, "全部失败"),              //订单全部退款失败
    REFUND_PARTIAL_ING(4, "部分成功"),       //部分成功
    REFUND_PARTIAL_COMPLETE(5, "部分成功完成"),//订单部分成功完成
    REFUND_TERMINATE(6, "退款终止(不可自动转换为转账的,需要人工介入确定状态)")
    ;

    private int value;
    private String desc;

    RefundHeaderStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Collectors.toMap throws on duplicate codes during class initialisation. get(7) finds no
     * entry and returns null.
     */
    private static Map<Integer, RefundHeaderStatus> MAP = Arrays.stream(RefundHeaderStatus.values())
            .collect(Collectors.toMap(RefundHeaderStatus::getValue, e -> e));

    public static RefundHeaderStatus get(Integer value){
        return MAP.get(value);
    }
}
