/*
 * Holds the sign types, field names, result codes and endpoint path suffixes that WXPay appends to
 * the configured domain; the private constructor blocks instantiation.
 */
package cn.mirevo.pay.channel.wechat.sdk;

/**
 * 微信支付v2接口的常量
 */
public class WXPayConstants {

    public enum SignType {
        MD5, HMACSHA256
    }

    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    public static final String FIELD_SIGN = "sign";
    public static final String FIELD_SIGN_TYPE = "sign_type";
    /**
     * Wire value written into sign_type; in code, the enum constant HMACSHA256 is what picks the
     * algorithm.
     */
    public static final String HMACSHA256 = "HMAC-SHA256";

    public static final String UNIFIEDORDER_URL_SUFFIX = "/pay/unifiedorder";
    public static final String ORDERQUERY_URL_SUFFIX = "/pay/orderquery";
    public static final String CLOSEORDER_URL_SUFFIX = "/pay/closeorder";
    /**
     * The only path under /secapi, matching the one fillRequestData call that WXPay posts with the
     * merchant certificate.
     */
    public static final String REFUND_URL_SUFFIX = "/secapi/pay/refund";
    public static final String REFUNDQUERY_URL_SUFFIX = "/pay/refundquery";
    public static final String TRANSFERS_URL_SUFFIX = "/mmpaymkttransfers/promotion/transfers";
    public static final String GETTRANSFERINFO_URL_SUFFIX = "/mmpaymkttransfers/gettransferinfo";

    private WXPayConstants() {
    }
}
