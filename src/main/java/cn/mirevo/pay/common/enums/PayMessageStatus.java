/*
 * Lists the delivery states of an outgoing payment message: waiting 0, sending 1, sent 2 and
 * failed 3. getStatus maps a stored number back into its constant through a map built when the
 * enum class loads.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PayMessageStatus {

    WAITING(0,"待发送"),

    SENDING(1,"发送中"),

    SUCCESS(2,"发送成功"),

    FAIL(3,"发送失败")
;

    private Integer value;

    private String desc;

    /**
     * Holds each status keyed by its value. getStatus returns null for a number outside 0 to 3 or
     * for null.
     */
    private static final Map<Integer, PayMessageStatus> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getValue(), item -> item));

    PayMessageStatus(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static PayMessageStatus getStatus(Integer value) {
        return MAP.get(value);
    }
}
