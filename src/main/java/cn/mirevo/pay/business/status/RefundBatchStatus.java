/*
 * Enumerates refund batch lifecycle states with integer codes and resolves a code back to its
 * constant.
 */
package cn.mirevo.pay.business.status;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum RefundBatchStatus {
    INIT(0, "初始化"),
    REFUNDING(1, "进行中"),
    FINISH(2, "完成");

    private Integer status;
    private String desc;

    RefundBatchStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Built once, after the constants exist. getByStatus(1) returns REFUNDING, while a code not
     * listed returns null, so callers must check for null.
     */
    private static final Map<Integer, RefundBatchStatus> MAP = Arrays.stream(RefundBatchStatus.values())
            .collect(Collectors.toMap(e -> e.getStatus(), e -> e));

    public static RefundBatchStatus getByStatus(Integer status){
        return MAP.get(status);
    }
}
