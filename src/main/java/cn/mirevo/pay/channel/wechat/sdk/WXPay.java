/*
 * Sends WeChat Pay v2 requests as signed XML over HTTP POST and returns the response XML as a flat
 * string map. The order, query, close, refund and refund-query calls go through fillRequestData,
 * which adds appid, mch_id, a nonce and an HMAC-SHA256 sign. They then go through request, which
 * posts and checks the response sign whenever return_code is SUCCESS. The two transfer calls build
 * their own MD5-signed maps with different id field names and skip the response check. Every call
 * reads ids, key, certificate, base address and timeouts from the one WXPayConfig.
 */
package cn.mirevo.pay.channel.wechat.sdk;

import cn.mirevo.pay.channel.wechat.sdk.WXPayConstants.SignType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 微信支付v2接口:HMAC-SHA256签名并校验应答签名;企业付款接口用MD5签名,应答不带签名;
 * 退款与企业付款使用商户证书;接口地址取自配置的域名
 */
public class WXPay {

    /**
     * Read again on each call, so values the config returns can change between requests.
     */
    private final WXPayConfig config;

    /**
     * @param autoReport 不上报
     * @param useSandbox 不使用沙箱
     */
    public WXPay(WXPayConfig config, boolean autoReport, boolean useSandbox) throws Exception {
        // autoReport and useSandbox are not stored, so neither flag changes how requests are sent.
        this.config = config;
    }

    public Map<String, String> unifiedOrder(Map<String, String> reqData) throws Exception {
        return request(WXPayConstants.UNIFIEDORDER_URL_SUFFIX, fillRequestData(reqData), false);
    }

    public Map<String, String> orderQuery(Map<String, String> reqData) throws Exception {
        return request(WXPayConstants.ORDERQUERY_URL_SUFFIX, fillRequestData(reqData), false);
    }

    public Map<String, String> closeOrder(Map<String, String> reqData) throws Exception {
        return request(WXPayConstants.CLOSEORDER_URL_SUFFIX, fillRequestData(reqData), false);
    }

    public Map<String, String> refund(Map<String, String> reqData) throws Exception {
        // Refund is the only fillRequestData call posted with useCert true, so its HTTPS
        // connection presents the merchant certificate.
        return request(WXPayConstants.REFUND_URL_SUFFIX, fillRequestData(reqData), true);
    }

    public Map<String, String> refundQuery(Map<String, String> reqData) throws Exception {
        return request(WXPayConstants.REFUNDQUERY_URL_SUFFIX, fillRequestData(reqData), false);
    }

    /**
     * 企业付款到零钱
     */
    public Map<String, String> transfers(Map<String, String> reqData) throws Exception {
        // Works on a copy, so the caller's map is left unchanged. The transfer API names its ids
        // mch_appid and mchid rather than appid and mch_id, and no sign_type field is added
        // because the sign is MD5.
        Map<String, String> data = new HashMap<>(reqData);
        data.put("mch_appid", config.getAppID());
        data.put("mchid", config.getMchID());
        data.put("nonce_str", WXPayUtil.generateNonceStr());
        data.put(WXPayConstants.FIELD_SIGN, WXPayUtil.generateSignature(data, config.getKey(), SignType.MD5));
        // The certificate is attached whenever a cert stream is configured, and the reply is
        // parsed without any sign check.
        return WXPayUtil.xmlToMap(post(WXPayConstants.TRANSFERS_URL_SUFFIX, WXPayUtil.mapToXml(data), config.getCertStream() != null));
    }

    /**
     * 查询企业付款
     */
    public Map<String, String> gettransferinfo(Map<String, String> reqData) throws Exception {
        Map<String, String> data = new HashMap<>(reqData);
        data.put("appid", config.getAppID());
        data.put("mch_id", config.getMchID());
        data.put("nonce_str", WXPayUtil.generateNonceStr());
        data.put(WXPayConstants.FIELD_SIGN, WXPayUtil.generateSignature(data, config.getKey(), SignType.MD5));
        // Same flow as transfers, but with the appid and mch_id field names.
        return WXPayUtil.xmlToMap(post(WXPayConstants.GETTRANSFERINFO_URL_SUFFIX, WXPayUtil.mapToXml(data), config.getCertStream() != null));
    }

    /**
     * Copies reqData and overwrites appid, mch_id and nonce_str with config values. sign_type is
     * set before signing, so it is part of the signed string; sign is added last, and
     * generateSignature skips it anyway.
     */
    private Map<String, String> fillRequestData(Map<String, String> reqData) throws Exception {
        Map<String, String> data = new HashMap<>(reqData);
        data.put("appid", config.getAppID());
        data.put("mch_id", config.getMchID());
        data.put("nonce_str", WXPayUtil.generateNonceStr());
        data.put(WXPayConstants.FIELD_SIGN_TYPE, WXPayConstants.HMACSHA256);
        data.put(WXPayConstants.FIELD_SIGN, WXPayUtil.generateSignature(data, config.getKey(), SignType.HMACSHA256));
        return data;
    }

    /**
     * A FAIL reply is returned unchecked. A SUCCESS reply whose HMAC-SHA256 sign is missing or
     * wrong throws, with the whole parsed map in the message.
     */
    private Map<String, String> request(String urlSuffix, Map<String, String> data, boolean useCert) throws Exception {
        Map<String, String> respData = WXPayUtil.xmlToMap(post(urlSuffix, WXPayUtil.mapToXml(data), useCert));
        if (WXPayConstants.SUCCESS.equals(respData.get("return_code"))
                && !WXPayUtil.isSignatureValid(respData, config.getKey(), SignType.HMACSHA256)) {
            throw new Exception(String.format("Invalid sign value in XML: %s", respData));
        }
        return respData;
    }

    private String post(String urlSuffix, String xml, boolean useCert) throws Exception {
        String domain = config.getDomainInfo().domain;
        String base = domain.contains("://") ? domain : "https://" + domain;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + urlSuffix).openConnection();
        if (useCert) {
            SSLContext sslContext = certSslContext();
            // A plain http base gives a non-HTTPS connection, so the certificate context is built
            // but not applied to it.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(config.getHttpConnectTimeoutMs());
        connection.setReadTimeout(config.getHttpReadTimeoutMs());
        connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        // The body is written and closed before the reply is read. getInputStream throws
        // IOException on an HTTP error status, so only a successful reply body is returned.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 商户证书(PKCS12,密码为商户号)
     */
    private SSLContext certSslContext() throws Exception {
        // Loads the PKCS12 stream with the merchant id as both store and key password, and builds
        // a TLS context that presents that client key. The null trust managers leave the JVM
        // default trust in place.
        char[] password = config.getMchID().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(config.getCertStream(), password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }
}
