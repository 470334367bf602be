/*
 * Names seven approval, rejection and marking events for refunds and transfers under integer codes
 * 1 to 7. getByType maps a code back to its constant through a table filled once the constants
 * exist.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PayEventType {

    RefundAuditPass(1, "实际退款审批通过"),

    TransWrongAccount(2, "转账账户信息有误"),

    TransAuditPass(3, "实际转账审批通过"),

    RefundAuditReject(4, "实际退款审批拒绝"),

    TransAuditReject(5, "实际转账审批拒绝"),

    RefundMarkDeal(6, "退款标记为已退"),

    TransMarkDeal(7, "转账标记为已付");
    ;
    private Integer type;

    private String desc;

    private static final Map<Integer, PayEventType> MAP = Arrays.stream(values()).collect(Collectors.toMap(item -> item.getType(), item -> item));

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    PayEventType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Gives null for codes outside 1 to 7 or for null.
     */
    public static PayEventType getByType(Integer type) {
        return MAP.get(type);
    }

}
