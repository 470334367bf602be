/*
 * Sends scan-pay order, query, refund and close requests to the bank gateway, all through one
 * shared pipeline. Each public method fills a missing merchant ID from config. doTypedRequest then
 * validates the config and wraps the request DTO as a JSON string under biz_content, next to fixed
 * protocol fields. It signs the canonical form with SM2 and adds appid, timestamp and an MD5
 * apisign header built from that signature. The reply goes through ordered checks before it
 * becomes the typed response: transport errors, HTTP status, empty body, JSON parsing, a FAIL
 * returnCode, then SM2 verification. Failures surface as RuntimeException; the config is the only
 * state.
 */
package cn.mirevo.pay.channel.cmb.sdk;

import cn.mirevo.pay.channel.cmb.CmbConfig;
import cn.mirevo.pay.channel.cmb.CmbHttpClient;
import cn.mirevo.pay.channel.cmb.CmbSignUtil;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbBaseBizReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbBaseResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayCloseReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayCloseResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderStatusQueryReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderStatusQueryResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundStatusQueryReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundStatusQueryResp;
import cn.mirevo.pay.common.utils.JacksonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmbScanPayClient {

    private static final Logger log = LoggerFactory.getLogger(CmbScanPayClient.class);

    /**
     * Sent as the version field; like encoding and signMethod, it is part of the signed content.
     */
    private static final String VERSION = "0.0.1";

    private static final String ENCODING = "UTF-8";

    private static final String SIGN_METHOD = "02";

    /**
     * Supplies URLs, credentials, keys and the default merchant ID; it is read on every request
     * and only read through getters here.
     */
    private final CmbConfig config;

    public CmbScanPayClient(CmbConfig config) {
        this.config = config;
    }

    public CmbScanPayOrderResp scanPayOrder(CmbScanPayOrderReq req) throws Exception {
        fillBaseFields(req);
        return doTypedRequest(config.sweptOrderUrl(), req, req.getOrderId(), CmbScanPayOrderResp.class);
    }

    public CmbScanPayOrderStatusQueryResp scanPayOrderStatusQuery(CmbScanPayOrderStatusQueryReq req) throws Exception {
        fillBaseFields(req);
        return doTypedRequest(config.sweptOrderStatusQueryUrl(), req, req.getOrderId(), CmbScanPayOrderStatusQueryResp.class);
    }

    public CmbScanPayRefundResp scanPayRefund(CmbScanPayRefundReq req) throws Exception {
        fillBaseFields(req);
        return doTypedRequest(config.netRefundUrl(), req, req.getOrderId(), CmbScanPayRefundResp.class);
    }

    public CmbScanPayRefundStatusQueryResp scanPayRefundStatusQuery(CmbScanPayRefundStatusQueryReq req) throws Exception {
        fillBaseFields(req);
        return doTypedRequest(config.netRefundStatusQueryUrl(), req, req.getOrderId(), CmbScanPayRefundStatusQueryResp.class);
    }

    public CmbScanPayCloseResp scanPayClose(CmbScanPayCloseReq req) throws Exception {
        fillBaseFields(req);
        return doTypedRequest(config.scanPayCloseUrl(), req, req.getOrderId(), CmbScanPayCloseResp.class);
    }

    /**
     * Runs one signed round trip. url picks the endpoint, bizDto becomes biz_content, orderId only
     * labels log lines and error messages, and respType is the class the accepted JSON body is
     * read into.
     */
    private <T extends CmbBaseResp> T doTypedRequest(String url, Object bizDto, String orderId, Class<T> respType) throws Exception {
        validateConfig(config);

        // The DTO is serialized to a string first, so biz_content is a JSON string value inside
        // the outer body and is signed character for character.
        String bizJson = JacksonUtils.getInstance().writeValueAsString(bizDto);

        TreeMap<String, String> reqMap = new TreeMap<>();
        reqMap.put("version", VERSION);
        reqMap.put("encoding", ENCODING);
        reqMap.put("signMethod", SIGN_METHOD);
        reqMap.put("biz_content", bizJson);

        // 签名原文基于不含 sign 的参数集合计算
        String signContent = CmbSignUtil.buildSignContent(reqMap);
        String sign = CmbSignUtil.sm2Sign(signContent, config.getPrivateKey());
        reqMap.put("sign", sign);

        // Whole seconds since the epoch; integer division truncates the milliseconds, so 12999 ms
        // gives "12".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> headers = new HashMap<>();
        headers.put("appid", config.getAppId());
        headers.put("timestamp", timestamp);
        // This must come after the SM2 signature is computed, because apisign hashes that
        // signature together with appid, secret and timestamp.
        headers.put("apisign", CmbSignUtil.buildApiSign(config.getAppId(), config.getAppSecret(), sign, timestamp));

        log.info("cmb scanPay send request, url={}, appId={}, orderId={}, headers={}, biz={}, body={}",
                url, config.getAppId(), orderId, headers, bizDto, reqMap);

        // The body carries sign next to the other four fields; because the map is a TreeMap, the
        // JSON keys come out in alphabetical order.
        String requestBody = JacksonUtils.getInstance().writeValueAsString(reqMap);
        CmbHttpClient.Response httpResp;
        try {
            httpResp = CmbHttpClient.postJson(url, requestBody, headers);
        } catch (IOException e) {
            // Timeouts and connection failures are told apart from other I/O errors only to choose
            // the log line and message; all three become a RuntimeException that keeps the cause.
            if (CmbHttpClient.isTimeout(e)) {
                log.error("cmb scanPay 请求超时, url={}, orderId={}, message={}", url, orderId, e.getMessage());
                throw new RuntimeException("招商请求超时", e);
            }
            if (CmbHttpClient.isConnectionError(e)) {
                log.error("cmb scanPay 连接失败, url={}, orderId={}, message={}", url, orderId, e.getMessage());
                throw new RuntimeException("招商接口连接失败", e);
            }
            log.error("cmb scanPay 请求异常, url={}, orderId={}, message={}", url, orderId, e.getMessage(), e);
            throw new RuntimeException("招商请求异常: " + e.getMessage(), e);
        }

        int statusCode = httpResp.getStatusCode();
        String respBody = httpResp.getBody();
        log.info("cmb scanPay response, url={}, orderId={}, statusCode={}, respBody={}",
                url, orderId, statusCode, respBody);

        // Any status outside 2xx fails: 5xx is reported as a server error, and everything else,
        // including 3xx and 4xx, as a client error. The message uses the trimmed body cut to 500
        // characters, or "(empty)" when the body is blank.
        if (statusCode < 200 || statusCode >= 300) {
            String reasonPhrase = httpResp.getReasonPhrase();
            String bodyPreview = StringUtils.isNotBlank(respBody) ? StringUtils.abbreviate(respBody.trim(), 500) : "(empty)";
            if (statusCode >= 500) {
                log.error("cmb scanPay 招商接口服务端错误, url={}, orderId={}, statusCode={}, reasonPhrase={}, respBody={}",
                        url, orderId, statusCode, reasonPhrase, bodyPreview);
                throw new RuntimeException("招商接口服务端错误，HTTP " + statusCode + " "
                        + reasonPhrase + "，响应：" + bodyPreview);
            }
            log.warn("cmb scanPay 招商接口客户端错误, url={}, orderId={}, statusCode={}, reasonPhrase={}, respBody={}",
                    url, orderId, statusCode, reasonPhrase, bodyPreview);
            throw new RuntimeException("招商接口客户端错误，HTTP " + statusCode + " "
                    + reasonPhrase + "，响应：" + bodyPreview);
        }

        // A 2xx reply with a blank body is rejected before parsing.
        if (respBody == null || respBody.trim().isEmpty()) {
            log.warn("cmb scanPay 招商返回报文为空, url={}, orderId={}, statusCode={}", url, orderId, statusCode);
            throw new RuntimeException("招商返回报文为空，请检查网关或招商接口是否正常");
        }

        // Parsed into a plain Map first, so returnCode and the signed fields can be read
        // regardless of respType.
        Map respMap;
        try {
            respMap = JacksonUtils.getInstance().readValue(respBody, Map.class);
        } catch (Exception ex) {
            // Only a trimmed preview of 200 characters goes into the log and the exception
            // message.
            String preview = StringUtils.abbreviate(respBody.trim(), 200);
            log.error("cmb scanPay 招商返回报文解析失败, url={}, orderId={}, preview={}", url, orderId, preview, ex);
            throw new RuntimeException("招商返回报文不是JSON，原始内容: " + preview + (respBody.length() > 200 ? "..." : ""), ex);
        }

        if (respMap == null || respMap.isEmpty()) {
            log.warn("cmb scanPay 招商返回报文解析后为空, url={}, orderId={}", url, orderId);
            throw new RuntimeException("招商返回报文解析后为空");
        }

        Object returnCodeObj = respMap.get("returnCode");
        String returnCodeStr = returnCodeObj == null ? null : String.valueOf(returnCodeObj).trim();
        // A FAIL returnCode, in any letter case, is raised before the signature check runs. The
        // message prefers respMsg, then errCode, then fixed text; for example, errCode "E1" with a
        // blank respMsg throws "E1".
        if ("FAIL".equalsIgnoreCase(returnCodeStr)) {
            Object errCodeObj = respMap.get("errCode");
            Object errCodeDesObj = respMap.get("respMsg");
            String errCode = errCodeObj == null ? "" : String.valueOf(errCodeObj);
            String errCodeDes = errCodeDesObj == null ? "" : String.valueOf(errCodeDesObj).trim();
            String msg = StringUtils.isNotBlank(errCodeDes) ? errCodeDes : (StringUtils.isNotBlank(errCode) ? errCode : "招商接口返回失败");
            log.warn("cmb scanPay 招商接口业务失败, url={}, orderId={}, errCode={}, respMsg={}",
                    url, orderId, errCode, errCodeDes);
            throw new RuntimeException(msg);
        }

        // The canonical text is rebuilt from every top-level field except sign, skipping null
        // values. Non-string values go through String.valueOf, so the number 100 is signed as
        // "100" and a nested object as its Map toString form.
        if (StringUtils.isNotBlank(config.getCmbPublicKey())) {
            Object signObj = respMap.get("sign");
            String respSign = signObj == null ? null : String.valueOf(signObj);
            if (StringUtils.isBlank(respSign)) {
                log.warn("cmb scanPay 招商返回报文缺少sign, url={}, orderId={}", url, orderId);
                throw new RuntimeException("招商返回报文缺少sign字段");
            }
            TreeMap<String, String> signMap = new TreeMap<>();
            for (Object k : respMap.keySet()) {
                String key = String.valueOf(k);
                if ("sign".equals(key)) continue;
                Object v = respMap.get(key);
                if (v != null) {
                    signMap.put(key, String.valueOf(v));
                }
            }
            boolean ok = CmbSignUtil.sm2Verify(CmbSignUtil.buildSignContent(signMap), respSign, config.getCmbPublicKey());
            // A mismatch, or any error inside verification (sm2Verify returns false for those
            // too), is reported with returnCode and returnMsg.
            if (!ok) {
                Object returnCode = respMap.get("returnCode");
                Object returnMsg = respMap.get("returnMsg");
                log.warn("cmb scanPay 招商响应验签失败, url={}, orderId={}, returnCode={}, returnMsg={}",
                        url, orderId, returnCode, returnMsg);
                throw new RuntimeException("招商响应验签失败，returnCode=" + (returnCode == null ? "" : String.valueOf(returnCode))
                        + ", returnMsg=" + (returnMsg == null ? "" : String.valueOf(returnMsg)));
            }
        }

        // The body is parsed a second time, into the typed response, and the raw text is attached
        // to the result.
        T resp = JacksonUtils.getInstance().readValue(respBody, respType);
        if (resp != null) {
            resp.setRawBody(respBody);
        }
        return resp;
    }

    /**
     * Fills merId from config only when the request leaves it blank, so an explicit merchant ID on
     * the request wins; a null request is ignored.
     */
    private void fillBaseFields(CmbBaseBizReq req) {
        if (req == null) return;
        if (StringUtils.isBlank(req.getMerId())) req.setMerId(config.getMerId());
    }

    /**
     * Checks for a null config and then five fields in a fixed order, throwing on the first one
     * missing, so the request fails before any signing or network call.
     */
    private void validateConfig(CmbConfig cfg) {
        if (cfg == null) {
            throw new RuntimeException("招商配置为空");
        }
        if (StringUtils.isBlank(cfg.getMerId())) {
            throw new RuntimeException("招商配置缺少商户号(merId/mchId)");
        }
        if (StringUtils.isBlank(cfg.getAppId())) {
            throw new RuntimeException("招商配置缺少appId");
        }
        if (StringUtils.isBlank(cfg.getAppSecret())) {
            throw new RuntimeException("招商配置缺少appSecret");
        }
        if (StringUtils.isBlank(cfg.getPrivateKey())) {
            throw new RuntimeException("招商配置缺少privateKey");
        }
        if (StringUtils.isBlank(cfg.getCmbPublicKey())) {
            throw new RuntimeException("招商配置缺少cmbPublicKey");
        }
    }
}
