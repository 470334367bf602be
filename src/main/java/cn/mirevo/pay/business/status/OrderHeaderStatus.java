/*
 * Statuses of a business order with the integer codes stored for them: 1 paying, 2 paid, 3
 * partially paid.
 */
package cn.mirevo.pay.business.status;

/**
 * 业务订单状态
 */
public enum OrderHeaderStatus {
    PAYING(1, "支付中"),
    PAID(2, "已支付"),
    PARTIAL(3, "部分支付");

    private Integer value;
    private String desc;

    OrderHeaderStatus(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
