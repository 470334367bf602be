/*
 * Carries one merchant's settings for this payment channel and builds its endpoint URLs. fromJson
 * fills every field except the gateway host from a stored JSON string. The host is set separately
 * through setGatewayHost. Each URL method concatenates that host with a path from CmbApiPaths, so
 * the host must be set first and should not end in a slash. Otherwise the URL starts with the text
 * null or contains a double slash.
 */
package cn.mirevo.pay.channel.cmb;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 招商银行聚合支付商户配置
 */
public class CmbConfig {

    /** 招行网关根地址 */
    private String gatewayHost;
    /** 应用ID（聚合支付 appId） */
    private String appId;
    /** 应用密钥 */
    private String appSecret;
    /** 招行商户号（聚合支付 merId） */
    private String merId;
    /** 本方 SM2 私钥（用于签名） */
    private String privateKey;
    /** 招行 SM2 公钥（用于验签） */
    private String cmbPublicKey;
    /** 子商户号（可选） */
    private String subMerId;
    /** 子门店号（可选） */
    private String subStoreId;
    /** 商户内操作员号 userId */
    private String userId;
    /** 终端号 termId（可选） */
    private String termId;
    /** 微信 SID（可选） */
    private String wechatSid;
    /** 支付宝 SID（可选） */
    private String alipaySid;

    /**
     * Reads each field with getString, so a key missing from the JSON leaves its field null.
     * Optional identifiers such as sub-merchant, store, terminal and the two SIDs therefore stay
     * null when they are not stored.
     */
    public static CmbConfig fromJson(String json) {
        JSONObject obj = JSONObject.parseObject(json);
        CmbConfig cfg = new CmbConfig();
        cfg.appId = obj.getString("appId");
        cfg.appSecret = obj.getString("appSecret");
        // 兼容存储中使用 mchId 或 merId
        cfg.merId = StringUtils.defaultIfBlank(obj.getString("merId"), obj.getString("mchId"));
        cfg.privateKey = obj.getString("privateKey");
        cfg.cmbPublicKey = obj.getString("cmbPublicKey");
        cfg.subMerId = obj.getString("subMerId");
        cfg.subStoreId = obj.getString("subStoreId");
        // userId：商户内操作员号
        cfg.userId = obj.getString("userId");
        cfg.termId = obj.getString("termId");
        cfg.wechatSid = obj.getString("wechatSid");
        cfg.alipaySid = obj.getString("alipaySid");
        return cfg;
    }

    /**
     * This is the only place gatewayHost gets a value, because fromJson never sets it.
     */
    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    /** 扫码枪被扫下单地址 */
    public String sweptOrderUrl() {
        return gatewayHost + CmbApiPaths.SCAN_PAY_ORDER;
    }

    /** 统一订单查询地址 */
    public String sweptOrderStatusQueryUrl() {
        return gatewayHost + CmbApiPaths.SCAN_PAY_ORDER_STATUS_QUERY;
    }

    /** 统一退款接口地址 */
    public String netRefundUrl() {
        return gatewayHost + CmbApiPaths.SCAN_PAY_REFUND;
    }

    /** 统一退款查询地址 */
    public String netRefundStatusQueryUrl() {
        return gatewayHost + CmbApiPaths.SCAN_PAY_REFUND_STATUS_QUERY;
    }

    /** 统一关单地址 */
    public String scanPayCloseUrl() {
        return gatewayHost + CmbApiPaths.SCAN_PAY_CLOSE;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getMerId() {
        return merId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getCmbPublicKey() {
        return cmbPublicKey;
    }

    public String getSubMerId() {
        return subMerId;
    }

    public String getSubStoreId() {
        return subStoreId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTermId() {
        return termId;
    }

    public String getWechatSid() {
        return wechatSid;
    }

    public String getAlipaySid() {
        return alipaySid;
    }
}
