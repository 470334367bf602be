/*
 * Maps each business-line type to its stored integer code: 0 for internal lines, 1 for external
 * lines.
 */
package cn.mirevo.pay.common.enums;

/**
 * 业务线类型
 */
public enum PayAppType {
    INNER(0, "内部业务线,使用平台证书"),
    OUTER(1, "外部业务线,使用自己的公钥或密钥");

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
