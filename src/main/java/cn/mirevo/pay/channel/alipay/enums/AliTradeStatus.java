/*
 * getByName returns the constant whose name matches the text exactly, or null when none matches,
 * including for null input.
 */
package cn.mirevo.pay.channel.alipay.enums;

import java.util.Arrays;

/**
 * 支付宝交易状态
 */
public enum AliTradeStatus {
    WAIT_BUYER_PAY,
    TRADE_CLOSED,
    TRADE_SUCCESS,
    TRADE_FINISHED;

    public static AliTradeStatus getByName(String name) {
        return Arrays.stream(values()).filter(e -> e.name().equals(name)).findFirst().orElse(null);
    }
}
