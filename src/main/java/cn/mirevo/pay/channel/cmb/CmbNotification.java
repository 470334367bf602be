/*
 * Handles the gateway's payment callback and turns it into order callback data plus a reply body.
 * notify flattens the request into a string map, finds the order by orderId and loads its channel
 * config. It then verifies the signature over the top-level parameters, merges the biz_content
 * fields, and derives the new status and paid amount. Every early exit and any exception returns a
 * FAIL reply instead of throwing.
 */
package cn.mirevo.pay.channel.cmb;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.channel.PayChannelNotification;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.notification.HttpRequestContext;
import cn.mirevo.pay.notification.NotificationChannelResult;
import cn.mirevo.pay.notification.OrderCallBackData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 招商银行聚合支付回调处理
 * <p>
 * 验签：sm2_verify(待签名字符串, sign, 招行 SM2 公钥)，待签名字符串由除 sign 外的参数按 key 字典序拼接；
 * 应答报文在配置了私钥时使用 SM2 签名。
 */
@Service
public class CmbNotification implements PayChannelNotification {

    private static final Logger log = LoggerFactory.getLogger(CmbNotification.class);

    @Resource
    private PayOrderMapper payOrderMapper;

    @Resource
    private PayMchConfigMapper payMchConfigMapper;

    @Override
    public PayChannelCode getChannelCode() {
        return PayChannelCode.PAY_CHANNEL_CODE_CMB;
    }

    @Override
    public NotificationChannelResult notify(HttpRequestContext httpRequestContext) {
        NotificationChannelResult result = new NotificationChannelResult();
        try {
            Map<String, String> requestMap = parseToMap(httpRequestContext);
            Map<String, String> bizMap = parseBizContent(requestMap.get("biz_content"));

            // The top-level orderId takes priority over the one in biz_content. bizMap is null
            // when biz_content is absent or cannot be parsed.
            String orderNum = CmbSignUtil.firstNonBlank(requestMap.get("orderId"),
                    bizMap == null ? null : bizMap.get("orderId"));
            if (StringUtils.isBlank(orderNum)) {
                result.setAck(buildAck(null, false));
                return result;
            }

            PayOrder payOrder = payOrderMapper.queryByOrderNum(orderNum);
            if (payOrder == null) {
                result.setAck(buildAck(null, false));
                return result;
            }

            // A positive provider config id takes priority; a provider id of 0 or null falls back
            // to mchConfigId. If the config row is missing, the next line throws, and the catch
            // block turns that into an unsigned FAIL reply.
            Long mchConfigId = payOrder.getProviderMchConfigId() != null && payOrder.getProviderMchConfigId() > 0L
                    ? payOrder.getProviderMchConfigId() : payOrder.getMchConfigId();
            PayMchConfig payMchConfig = payMchConfigMapper.selectById(mchConfigId);
            CmbConfig cfg = CmbConfig.fromJson(payMchConfig.getChannelConfig());

            String sign = requestMap.get("sign");
            // sign is removed before the content is built, and the TreeMap sorts the remaining
            // keys. The signed text therefore covers every other top-level parameter, including
            // biz_content as a string.
            requestMap.remove("sign");
            String signContent = CmbSignUtil.buildSignContent(new TreeMap<>(requestMap));
            if (StringUtils.isBlank(sign) || !CmbSignUtil.sm2Verify(signContent, sign, cfg.getCmbPublicKey())) {
                log.warn("cmb callback verify fail, orderNum={}", orderNum);
                result.setAck(buildAck(cfg, false));
                return result;
            }

            // The merge happens only after verification, so biz_content fields never enter the
            // signed text. A biz_content key overwrites a top-level key with the same name.
            if (bizMap != null && !bizMap.isEmpty()) {
                requestMap.putAll(bizMap);
            }

            OrderCallBackData callBackData = OrderCallBackData.builder().build();
            callBackData.setOrderNum(orderNum);
            callBackData.setOutOrderNum(CmbSignUtil.firstNonBlank(
                    requestMap.get("thirdOrderId"),
                    requestMap.get("bankOrderNo"),
                    requestMap.get("bankOrderId"),
                    requestMap.get("outOrderNum"),
                    requestMap.get("cmbOrderId"),
                    payOrder.getOutOrderNum()));
            callBackData.setPreOrderStatus(OrderStatus.get(payOrder.getStatus()));

            // The status comes from the merged map. If no status key is present but txnAmt is
            // numeric, the callback counts as paid. For example, txnAmt=100 with no status key
            // gives PAID, while a status that is present but unrecognised stays UNPAID.
            OrderStatus postStatus = mapOrderStatus(requestMap);
            if (postStatus == OrderStatus.UNPAID && StringUtils.isNumeric(requestMap.get("txnAmt")) && StringUtils.isAllBlank(
                    requestMap.get("orderStatus"), requestMap.get("txnStatus"), requestMap.get("tradeStatus"), requestMap.get("status"))) {
                postStatus = OrderStatus.PAID;
            }
            callBackData.setPostOrderStatus(postStatus);

            // txnAmt is read as cents and must be all digits. For example, 1234 becomes 12.34. A
            // decimal or signed value fails isNumeric, so the paid amount stays unset.
            if (StringUtils.isNumeric(requestMap.get("txnAmt"))) {
                callBackData.setPaidAmount(new BigDecimal(requestMap.get("txnAmt"))
                        .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
            }

            result.setData(callBackData);
            result.setChange(callBackData.isStatusChange());
            result.setAppId(payOrder.getAppId());
            result.setAck(buildAck(cfg, true));
            return result;
        } catch (Exception e) {
            log.error("cmb callback notify error", e);
            result.setAck(buildAck(null, false));
            return result;
        }
    }

    /**
     * Returns null for a blank or unparseable value. Null JSON values become empty strings, which
     * also prevents Collectors.toMap from failing on a null value.
     */
    private Map<String, String> parseBizContent(String bizContent) {
        if (StringUtils.isBlank(bizContent)) {
            return null;
        }
        try {
            JSONObject obj = JSONObject.parseObject(bizContent);
            if (obj == null) {
                return null;
            }
            return obj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                    e -> String.valueOf(e.getValue() == null ? "" : e.getValue())));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Takes the status from orderStatus, txnStatus, tradeStatus and status, in that priority, and
     * upper-cases it. SUCCESS, PAID, 210 and 240 must match exactly to mean paid. Any status
     * containing CLOSE, CANCEL, FAIL or REFUND, such as REFUND_SUCCESS, means closed. Anything
     * else, including no status at all, means unpaid.
     */
    private OrderStatus mapOrderStatus(Map<String, String> map) {
        String status = StringUtils.upperCase(CmbSignUtil.firstNonBlank(
                map.get("orderStatus"),
                map.get("txnStatus"),
                map.get("tradeStatus"),
                map.get("status")));

        if (StringUtils.equalsAny(status, "SUCCESS", "PAID", "210", "240")) {
            return OrderStatus.PAID;
        }
        if (StringUtils.containsAny(status, "CLOSE", "CANCEL", "FAIL", "REFUND")) {
            return OrderStatus.CLOSED;
        }
        return OrderStatus.UNPAID;
    }

    /**
     * Form or query parameters take priority and only the first value of each is kept. Otherwise
     * the body is read as JSON when it starts with {, and as URL-encoded pairs when it does not.
     */
    private Map<String, String> parseToMap(HttpRequestContext context) throws Exception {
        if (context.getParameterMap() != null && !context.getParameterMap().isEmpty()) {
            return context.getParameterMap().entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue() == null || entry.getValue().length == 0
                                    ? ""
                                    : entry.getValue()[0]
                    ));
        }

        String body = StringUtils.defaultString(context.getBody()).trim();
        if (StringUtils.isBlank(body)) {
            return Maps.newHashMap();
        }
        if (body.startsWith("{")) {
            JSONObject obj = JSONObject.parseObject(body);
            // A null JSON value becomes the text "null" here, while parseBizContent turns it into
            // an empty string.
            return obj.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
        }
        Map<String, String> map = Maps.newHashMap();
        for (String item : body.split("&")) {
            // Splitting at the first = keeps any later = inside the value. An item without = is
            // skipped.
            String[] kv = item.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }

    private String buildAck(CmbConfig cfg, boolean success) {
        // The TreeMap keeps keys sorted, so the signed text follows key order. The sign entry is
        // added after its content is built, so it is never part of what it signs.
        Map<String, String> ack = new TreeMap<>();
        ack.put("version", "0.0.1");
        ack.put("encoding", "UTF-8");
        ack.put("signMethod", "02");
        ack.put("returnCode", success ? "SUCCESS" : "FAIL");
        if (success) {
            ack.put("respCode", "SUCCESS");
        } else {
            // Every failure, not only a signature mismatch, reports VERIFY_FAIL.
            ack.put("respCode", "FAIL");
            ack.put("respMsg", "VERIFY_FAIL");
        }

        // A reply is signed only when a config with a non-blank private key is given, so calls
        // that pass a null config get an unsigned reply.
        if (cfg != null && StringUtils.isNotBlank(cfg.getPrivateKey())) {
            ack.put("sign", CmbSignUtil.sm2Sign(CmbSignUtil.buildSignContent(ack), cfg.getPrivateKey()));
        }
        return JSON.toJSONString(ack);
    }
}
