/*
 * Defines the two ways of calling Alipay, public-key mode with code 1 and certificate mode with
 * code 2. A lookup map built when the enum class loads turns a stored numeric code back into its
 * constant.
 */
package cn.mirevo.pay.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @desc 公钥模式还是证书模式
 */
public enum AlipayCallType {
    /**
     * 公钥模式
     */
    PUBKEY_MODE(1, "公钥模式"),

    /**
     * 证书模式
     */
    CERT_MODE(2, "证书模式");

    private Integer type;
    private String desc;

    AlipayCallType(Integer type, String desc) {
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
     * Holds every constant keyed by its type. getByType returns null for a code not listed here,
     * and for null. If two constants shared a type, toMap would throw while the class initializes.
     */
    private static final Map<Integer, AlipayCallType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(item -> item.getType(), item -> item));

    public static AlipayCallType getByType(Integer type) {
        return MAP.get(type);
    }

}
