/*
 * Numbers the kinds of app identifier a merchant can hold, 1 to 4. getByType turns a stored number
 * back into its constant through a map built when the enum class loads.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 应用类型枚举
 */
public enum MchAppType {

    WX_OPEN_ACCOUNT(1,"微信公众账号appId"),
    WX_APPLET(2,"微信小程序appId"),
    WX_DEV_PLATFORM(3,"微信开发平台appId"),
    ALIPAY(4,"支付宝应用appId");

    private Integer type;
    private String desc;

    MchAppType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return this.type;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Holds every constant keyed by its type. Lookups for numbers outside 1 to 4, or for null,
     * return null, so callers must handle a missing type.
     */
    private static final Map<Integer,MchAppType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getType(),item -> item));

    public static MchAppType getByType(Integer type){
        return MAP.get(type);
    }
}
