/*
 * Abstract merchant settings that WXPay reads on every call: ids, signing key, certificate stream,
 * domain, and HTTP timeouts that default to 6 s connect and 8 s read.
 */
package cn.mirevo.pay.channel.wechat.sdk;

import java.io.InputStream;

/**
 * 微信支付商户配置
 */
public abstract class WXPayConfig {

    public abstract String getAppID();

    public abstract String getMchID();

    public abstract String getKey();

    /**
     * 商户证书(PKCS12,密码为商户号)
     */
    public abstract InputStream getCertStream();

    protected abstract IWXPayDomain getWXPayDomain();

    protected abstract IWXPayDomain.DomainInfo getDomainInfo();

    public int getHttpConnectTimeoutMs() {
        return 6 * 1000;
    }

    public int getHttpReadTimeoutMs() {
        return 8 * 1000;
    }
}
