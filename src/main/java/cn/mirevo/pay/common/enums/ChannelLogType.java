/*
 * Numbers the points where channel traffic is logged, from 1 to 4. get resolves a stored number
 * back into its constant through a map built once from all constants when the enum class loads.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 渠道日志类型
 */
public enum ChannelLogType {
    PRE_ASPECT(1,"预先拦截"),
    RPC_THEN_CHANNEL(2,"rpc接口(指令接口)"),
    CHANNEL(3,"渠道接口"),
    NOTIFY(4,"渠道回调");
    private Integer value;
    private String desc;

    /**
     * Keys are the boxed int from getValue, so a call to get with an unlisted code or null returns
     * null and does not throw.
     */
    static Map<Integer, ChannelLogType> MAP = Arrays.stream(ChannelLogType.values())
            .collect(Collectors.toMap(ChannelLogType::getValue, e -> e));

    ChannelLogType(Integer value, String desc) {
        this.desc = desc;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static ChannelLogType get(Integer value){
        return MAP.get(value);
    }
}
