/*
 * Endpoint paths for order, order query, refund, refund query and close; CmbConfig appends each
 * one to the configured gateway host, so each path starts with a slash.
 */
package cn.mirevo.pay.channel.cmb;

/**
 * 招商银行聚合支付接口路径常量（相对于网关根地址）
 */
public final class CmbApiPaths {

    private CmbApiPaths() { }

    /** 扫码枪被扫下单 */
    public static final String SCAN_PAY_ORDER = "/scanPay/order";

    /** 统一订单查询 */
    public static final String SCAN_PAY_ORDER_STATUS_QUERY = "/scanPay/orderStatusQuery";

    /** 统一退款接口 */
    public static final String SCAN_PAY_REFUND = "/scanPay/refund";

    /** 统一退款查询 */
    public static final String SCAN_PAY_REFUND_STATUS_QUERY = "/scanPay/refundStatusQuery";

    /** 统一关单 */
    public static final String SCAN_PAY_CLOSE = "/scanPay/close";
}
