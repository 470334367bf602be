/*
 * Collects string literals for WeChat Pay and Alipay: callback reply codes and keys, configuration
 * key names and Alipay transfer error codes. A static initializer gathers six of those error codes
 * into one set for membership tests and creates a second set that starts empty.
 */
package cn.mirevo.pay.constant;

import com.google.common.collect.Sets;

import java.util.Set;

public class ConstStr {

    /**
     * This is a typed null, so it can be passed where a String is expected without a cast.
     */
    public static final String NULL = null;
    public static final String WEIXIN_CERT_FILE_NAME = "apiclient_cert.p12";

    /**
     * 微信回调用的
     */
    public static final String CALLBACK_SUCCESS_STR = "SUCCESS";

    /**
     * 服务商商户号
     */
    public static final String PROVIDER_MCH_ID_STR = "serviceProviderMchId";
    public static final String PROVIDER_KEY_STR = "serviceProviderKey";
    /**
     * The Alipay reply strings are lowercase, while the WeChat codes below are uppercase and
     * paired with the return_code and return_msg keys.
     */
    public static final String ALIPAY_CALLBACK_SUCCESS_STR = "success";
    public static final String ALIPAY_CALLBACK_FAIL_STR = "fail";
    public static final String WEIXIN_CALLBACK_RETURN_CODE_KEY = "return_code";
    public static final String WEIXIN_CALLBACK_RETURN_SUCCESS_CODE = "SUCCESS";
    public static final String WEIXIN_CALLBACK_RETURN_FAIL_CODE = "FAIL";
    public static final String WEIXIN_CALLBACK_RETURN_MSG_KEY = "return_msg";
    public static final String WEIXIN_CALLBACK_RETURN_SUCCESS_MSG = "OK";
    public static final String ALIPAY_TRANS_WRONG_ACCOUNT = "PAYEE_NOT_EXIST";
    public static final String ALIPAY_TRANS_WRONG_BANKCARD = "INVALID_CARDNO";
    public static final String ALIPAY_SECURITY_CHECK_FAILED = "SECURITY_CHECK_FAILED";
    /**
     * Unlike its neighbours, this value is not an error code but a Chinese message meaning the
     * account and account name do not match.
     */
    public static final String ALIPAY_TRANS_CARD_NOT_MATCH_NAME = "账号和户名不一致";
    public static final String ALIPAY_TRANS_WRONG_ACCOUNT_INFO = "PAYEE_CARD_INFO_ERROR";
    public static final String ALIPAY_TRANS_EXCEED_LIMIT_DM_AMOUNT = "EXCEED_LIMIT_UNRN_DM_AMOUNT";
    public static final String ALIPAY_RESPONSE_TRANS_CARD_NOT_MATCH_NAME = "BANK_RESPONSE_ERROR";
    /**
     * 支付宝转账特殊参数
     */
    public static final Set<String> ALIPAY_WRONG_ACCOUNT_SET;
    public static final Set<String> ALIPAY_RETRY_ERROR_SET;

    static {

        // The literal BANK_RESPONSE_ERROR equals the value of
        // ALIPAY_RESPONSE_TRANS_CARD_NOT_MATCH_NAME. Guava returns a mutable HashSet, and final
        // fixes only the reference.
        ALIPAY_WRONG_ACCOUNT_SET = Sets.newHashSet(ALIPAY_TRANS_WRONG_ACCOUNT, ALIPAY_TRANS_WRONG_BANKCARD,
                "BANK_RESPONSE_ERROR", ALIPAY_TRANS_WRONG_ACCOUNT_INFO, ALIPAY_TRANS_EXCEED_LIMIT_DM_AMOUNT,
                ALIPAY_SECURITY_CHECK_FAILED);
        // This set starts empty, so any entries must be added at runtime.
        ALIPAY_RETRY_ERROR_SET = Sets.newHashSet();

    }

}
