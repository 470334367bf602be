/*
 * Maps the integer codes 0 and 1 to two identifier kinds, each with a display label, and resolves
 * a code back to its constant through a lookup table built once when the enum loads.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @desc: 业务id类型
 */
public enum BizIdType {

    MCHID(0, "商户ID"),

    APPID(1, "应用ID");

    ;
    private Integer type;

    private String desc;

    private static Map<Integer, BizIdType> MAP = Arrays.stream(values()).collect(Collectors.toMap(item -> item.getType(), item -> item));

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    BizIdType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for any code not in the table, including a null argument, so callers must check
     * the result.
     */
    public static BizIdType getByType(Integer type) {
        return MAP.get(type);
    }

}
