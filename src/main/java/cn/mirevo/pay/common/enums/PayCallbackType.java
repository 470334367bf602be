/*
 * Names the two ways a payment result is delivered to the caller, Kafka with code 1 and URL with
 * code 2. getByType resolves a stored code through a map built at class load.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PayCallbackType {

    KAFKA(1, "kafka"),

    URL(2, "url");

    private int type;

    private String desc;

    PayCallbackType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The int type is boxed into the key. An Integer argument therefore matches directly, and null
     * or an unknown code returns null.
     */
    private static final Map<Integer, PayCallbackType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getType(), item -> item));

    public static PayCallbackType getByType(Integer type){
        return MAP.get(type);
    }

}
