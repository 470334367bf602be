/*
 * Identifies the kind of account that receives money, which is a bank card, Alipay or WeChat,
 * under codes 0 to 2.
 */
package cn.mirevo.pay.business.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 收款账号类型
 */
public enum PayeeAccountType {
    BANK_CARD(0, "银行卡号"),
    ALIPAY_ACCOUNT(1, "支付宝账号"),
    WEIXIN_ACCOUNT(2, "微信账号"),;

    private Integer type;

    private String desc;

    PayeeAccountType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Declared after the constructor but still initialised after all constants, since enum
     * constants are created first. getByType returns null for any other code.
     */
    private static final Map<Integer, PayeeAccountType> MAP =
            Arrays.stream(values()).collect(Collectors.toMap(item -> item.getType(), item -> item));

    public static PayeeAccountType getByType(Integer type) {
        return MAP.get(type);
    }


}
