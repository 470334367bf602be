package cn.mirevo.pay.common.enums;

/**
 * 业务线类型
 */
public enum PayAppType {
    NORMAL(0, "普通业务线"),
    INNER(1, "内部业务线");

    private Integer type;
    private String desc;

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    PayAppType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
