package cn.mirevo.pay.business.enums;

/**
 * 请求来源
 */
public enum SourceType {
    /**
     * getType returns these codes: 0 for default, 1 for the SCRM order center.
     */
    DEFAULT(0, "默认"),
    SCRM_ORDER_CENTER(1, "SCRM订单中心"),
    ;

    private Integer type;

    private String desc;

    SourceType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
