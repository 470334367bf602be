/*
 * Enumerates transfer states with integer codes, negative ones for manual audit outcomes. It
 * offers lookup by code and exposes the set of codes treated as final.
 */
package cn.mirevo.pay.business.status;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 转账状态
 */
public enum TransStatus {
    TRANS_MARK(-3, "转账设为已支付"),
    TRANS_REJECT(-2, "转账拒绝"),
    TRANS_STATUS_AUDIT(-1, "转账待审计"),
    TRANS_STATUS_DRAFT(0, "草稿"),
    TRANS_STATUS_DEALING(1, "处理中"),
    TRANS_STATUS_SUCC(2, "成功"),
    TRANS_STATUS_FAILED(3, "失败"),
    TRANS_STATUS_REFUNDED(4, "退票");


    TransStatus(final Integer value, final String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static TransStatus get(Integer value) {
        return MAP.get(value);
    }

    /**
     * Returns the same shared set instance each time, holding codes 3 and 4 only. Success, code 2,
     * is not in it.
     */
    public static Set<Integer> getFinalStatusSet(){
        return finalStatusSet;
    }

    public Integer getValue() {
        return value;
    }
    public String getDesc() {
        return desc;
    }
    private Integer value;
    private String desc;

    /**
     * Maps each code to its constant; get(2) yields TRANS_STATUS_SUCC and a code not listed yields
     * null.
     */
    private final static Map<Integer, TransStatus> MAP = Arrays.stream(TransStatus.values()).collect(Collectors.toMap(e->e.getValue(),e->e));

    /**
     * 转账终态集合
     * 1.转账失败、退票是终态。
     */
    public final static Set<Integer> finalStatusSet = Sets.newHashSet(
            TRANS_STATUS_FAILED.getValue(),
            TRANS_STATUS_REFUNDED.getValue());

}
