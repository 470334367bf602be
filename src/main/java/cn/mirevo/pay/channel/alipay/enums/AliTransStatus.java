/*
 * The constants carry no codes or descriptions, only their names.
 */
package cn.mirevo.pay.channel.alipay.enums;

/**
 * 支付宝转账单状态
 */
public enum AliTransStatus {
    SUCCESS,
    FAIL,
    REFUND,
    DEALING
}
