/*
 * Adapts a scan-to-pay bank gateway to the PayChannel interface. Each remote operation builds a
 * CmbConfig from the command's provider config, or its channel config as fallback, and creates a
 * new CmbScanPayClient. It then fills a request DTO from the command plus optional extra
 * parameters and maps the response onto a channel result. Amounts leave as whole-fen strings and
 * come back divided by 100, while identifiers, statuses and the QR URL are taken from the first
 * non-blank of several response fields. Order, queryOrder, refund and queryRefund catch any
 * exception in their body and return a failed result coded CMB_ERROR.
 */
package cn.mirevo.pay.channel.cmb;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.channel.PayChannel;
import cn.mirevo.pay.channel.cmb.sdk.CmbScanPayClient;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbBaseResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderStatusQueryReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayOrderStatusQueryResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundResp;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundStatusQueryReq;
import cn.mirevo.pay.channel.cmb.sdk.dto.CmbScanPayRefundStatusQueryResp;
import cn.mirevo.pay.common.utils.NotifyUrlUtils;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;
import cn.mirevo.pay.order.OrderCancelChannelResult;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryChannelResult;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundChannelResult;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryChannelResult;
import cn.mirevo.pay.refund.RefundQueryCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 招商银行扫码支付。
 */
@Service
public class CmbScanPayChannel implements PayChannel {

    private static final Logger log = LoggerFactory.getLogger(CmbScanPayChannel.class);

    /**
     * Supplies the asynchronous callback URL written into every order request.
     */
    @Autowired
    private NotifyUrlUtils notifyUrlUtils;

    /**
     * Provides the gateway base URL copied into every resolved config, and the UAT flag that
     * decides whether QR URLs are rewritten.
     */
    @Autowired
    private CmbEnvProperties cmbEnvProperties;

    @Override
    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.CMB_SCAN_PAY);
    }

    /**
     * Places an order and returns the QR URL as the jump URL. An incomplete merchant config is
     * rejected before any client is built. Gateway failures and thrown exceptions come back as
     * success=false results rather than exceptions.
     */
    @Override
    public OrderChannelResult<Object> order(OrderCommand orderCommand) throws IllegalCommandException, ChannelException {
        try {
            // Only this operation runs the completeness check, and it reports failures with its
            // own code CMB_CONFIG_INCOMPLETE.
            CmbConfig cmbConfig = resolveConfig(orderCommand.getChannelConfig(), orderCommand.getProviderConfig());
            String errMsg = validateCmbConfig(cmbConfig);
            if (errMsg != null) {
                OrderChannelResult<Object> r = new OrderChannelResult<>();
                r.setSuccess(false);
                r.setThirdPartCode("CMB_CONFIG_INCOMPLETE");
                r.setThirdPartMsg(errMsg);
                return r;
            }
            CmbScanPayClient client = new CmbScanPayClient(cmbConfig);
            // A null extra map is swapped for an empty one, so every stringVal lookup below can
            // call get without a null check.
            Map<String, Object> extra = orderCommand.getExtraParams() == null
                    ? Maps.<String, Object>newHashMap() : orderCommand.getExtraParams();

            CmbScanPayOrderReq req = new CmbScanPayOrderReq();
            req.setMerId(cmbConfig.getMerId());
            req.setOrderId(orderCommand.getOrderNum());
            req.setNotifyUrl(notifyUrlUtils.getNotifyUrlForChannel(PayChannelType.CMB_SCAN_PAY.getServiceCode()));
            // The yuan total becomes a fen string, for example 12.34 becomes "1234".
            req.setTxnAmt(toFen(orderCommand.getTotalAmount()));
            // Subjects longer than 120 characters are cut to 117 characters plus "..."; shorter or
            // null subjects pass through unchanged.
            req.setBody(StringUtils.abbreviate(orderCommand.getSubject(), 120));
            // Extra parameters override defaults here. tradeScene falls back to OFFLINE, userId
            // and termId fall back to the config, and the remaining fields stay null when absent.
            req.setTradeScene(stringVal(extra, "tradeScene", "OFFLINE"));
            req.setUserId(stringVal(extra, "userId", cmbConfig.getUserId()));
            req.setTermId(stringVal(extra, "termId", cmbConfig.getTermId()));
            req.setAuthCode(stringVal(extra, "authCode", null));
            req.setCurrencyCode(stringVal(extra, "currencyCode", null));
            req.setPayValidTime(stringVal(extra, "payValidTime", null));
            req.setMchReserved(stringVal(extra, "mchReserved", null));
            req.setTerminalInfo(stringVal(extra, "terminalInfo", null));

            // A caller-supplied sub-order list is sent as its JSON form. Otherwise a single
            // sub-order is built that carries the whole amount and subject, reuses the order
            // number as its id, and sets a zero service fee.
            if (extra.get("subOrderList") != null) {
                req.setSubOrderList(JSON.toJSONString(extra.get("subOrderList")));
            } else {
                Map<String, Object> subOrder = Maps.newLinkedHashMap();
                subOrder.put("subMerId", cmbConfig.getSubMerId());
                subOrder.put("subStoreId", cmbConfig.getSubStoreId());
                subOrder.put("subOrderId", orderCommand.getOrderNum());
                subOrder.put("txnAmt", toFen(orderCommand.getTotalAmount()));
                subOrder.put("subServiceFee", "0");
                subOrder.put("subBody", StringUtils.abbreviate(orderCommand.getSubject(), 120));
                req.setSubOrderList(JSON.toJSONString(Lists.newArrayList(subOrder)));
            }

            CmbScanPayOrderResp resp = client.scanPayOrder(req);
            OrderChannelResult<Object> result = new OrderChannelResult<>();
            if (resp == null || !resp.isSuccess()) {
                result.setSuccess(false);
                // The failure code prefers respCode and falls back to returnCode when respCode is
                // blank; a null response is coded CMB_NULL.
                result.setThirdPartCode(resp == null ? "CMB_NULL" : (StringUtils.isNotBlank(resp.getRespCode()) ? resp.getRespCode() : resp.getReturnCode()));
                result.setThirdPartMsg(resp == null ? "招商下单返回为空" : cmbFailMsg(resp, "招商下单失败"));
                return result;
            }
            result.setSuccess(true);
            // The bank order number and QR URL are read only after success is confirmed; the raw
            // response is kept as data for callers.
            result.setOutOrderNum(extractOrderNo(resp));
            result.setJumpUrl(extractQrUrl(resp));
            result.setData(resp);
            return result;
        } catch (Exception e) {
            log.error("cmb scanPay order error, orderNum={}, requestId={}, message={}",
                    orderCommand.getOrderNum(), orderCommand.getRequestId(), e.getMessage(), e);
            OrderChannelResult<Object> r = new OrderChannelResult<>();
            r.setSuccess(false);
            r.setThirdPartCode("CMB_ERROR");
            r.setThirdPartMsg(buildFriendlyErrorMsg("招商下单失败", e));
            return r;
        }
    }

    /**
     * Queries payment status. The outOrderNum, status and amount are filled in before the success
     * check, so a null or failed response still yields UNPAID, a null amount and a null bank order
     * number.
     */
    @Override
    public OrderQueryChannelResult<Object> queryOrder(OrderQueryCommand queryCommand) throws IllegalCommandException, ChannelException {
        try {
            CmbConfig cmbConfig = resolveConfig(queryCommand.getChannelConfig(), queryCommand.getProviderConfig());
            CmbScanPayClient client = new CmbScanPayClient(cmbConfig);
            Map<String, Object> extra = queryCommand.getExtraParams() == null
                    ? Maps.<String, Object>newHashMap() : queryCommand.getExtraParams();

            CmbScanPayOrderStatusQueryReq req = new CmbScanPayOrderStatusQueryReq();
            req.setMerId(cmbConfig.getMerId());
            req.setOrderId(queryCommand.getOrderNum());
            req.setUserId(stringVal(extra, "userId", cmbConfig.getUserId()));

            CmbScanPayOrderStatusQueryResp resp = client.scanPayOrderStatusQuery(req);
            OrderQueryChannelResult<Object> result = new OrderQueryChannelResult<>();
            result.setOutOrderNum(extractOrderNo(resp));
            result.setOrderStatus(mapOrderStatus(resp));
            result.setTotalAmount(parseFenAmount(resp));
            result.setData(resp);
            // Success reflects only whether the gateway call succeeded, not whether the order is
            // paid; a successful query can still carry UNPAID.
            result.setSuccess(resp != null && resp.isSuccess());
            if (!result.isSuccess()) {
                if (resp != null) {
                    result.setThirdPartCode(StringUtils.isNotBlank(resp.getRespCode()) ? resp.getRespCode() : resp.getReturnCode());
                    result.setThirdPartMsg(cmbFailMsg(resp, "招商查单失败"));
                } else {
                    result.setThirdPartCode("CMB_NULL");
                    result.setThirdPartMsg("招商查单返回为空");
                }
            }
            return result;
        } catch (Exception e) {
            log.error("cmb scanPay queryOrder error, orderNum={}, requestId={}, message={}",
                    queryCommand.getOrderNum(), queryCommand.getRequestId(), e.getMessage(), e);
            OrderQueryChannelResult<Object> r = new OrderQueryChannelResult<>();
            r.setSuccess(false);
            r.setThirdPartCode("CMB_ERROR");
            r.setThirdPartMsg(buildFriendlyErrorMsg("招商查单失败", e));
            return r;
        }
    }

    /**
     * No remote call is made. The result reports the operation as unsupported but still
     * successful, so callers should check the support flag rather than the success flag.
     */
    @Override
    public OrderCancelChannelResult<Object> cancel(OrderCancelCommand orderCancelCommand) {
        OrderCancelChannelResult<Object> result = new OrderCancelChannelResult<>();
        result.setSupport(false);
        result.setSuccess(true);
        return result;
    }

    /**
     * Submits a refund. Unlike order placement, the merchant config is not checked for
     * completeness before the client is built.
     */
    @Override
    public RefundChannelResult<Object> refund(RefundCommand refundCommand) throws IllegalCommandException, ChannelException {
        try {
            CmbConfig cmbConfig = resolveConfig(refundCommand.getChannelConfig(), refundCommand.getProviderConfig());
            CmbScanPayClient client = new CmbScanPayClient(cmbConfig);
            Map<String, Object> extra = refundCommand.getExtraParams() == null
                    ? Maps.<String, Object>newHashMap() : refundCommand.getExtraParams();

            CmbScanPayRefundReq req = new CmbScanPayRefundReq();
            req.setMerId(cmbConfig.getMerId());
            // The refund number goes in as the request's own order id and the original order
            // number as origOrderId. txnAmt carries the original total and refundAmount the
            // refunded part, both in fen.
            req.setOrderId(refundCommand.getRefundNum());
            req.setOrigOrderId(refundCommand.getOrderNum());
            req.setTxnAmt(toFen(refundCommand.getTotalAmount()));
            req.setRefundAmount(toFen(refundCommand.getRefundAmount()));
            req.setUserId(stringVal(extra, "userId", cmbConfig.getUserId()));
            req.setRefundReason(refundCommand.getRefundReason());
            req.setRefundMode(stringVal(extra, "refundMode", null));
            req.setRefundServiceFee(stringVal(extra, "refundServiceFee", null));
            req.setRefundDesc(stringVal(extra, "refundDesc", null));

            // The default sub-refund entry links the refund number to the original order and the
            // configured sub-merchant and store; it carries no amount fields.
            if (extra.get("subRefundOrderList") != null) {
                req.setSubRefundOrderList(JSON.toJSONString(extra.get("subRefundOrderList")));
            } else {
                Map<String, Object> subRefund = Maps.newLinkedHashMap();
                subRefund.put("subMerId", cmbConfig.getSubMerId());
                subRefund.put("subStoreId", cmbConfig.getSubStoreId());
                subRefund.put("subOrigOrderId", refundCommand.getOrderNum());
                subRefund.put("subOrderId", refundCommand.getRefundNum());
                req.setSubRefundOrderList(JSON.toJSONString(Lists.newArrayList(subRefund)));
            }

            CmbScanPayRefundResp resp = client.scanPayRefund(req);
            RefundChannelResult<Object> result = new RefundChannelResult<>();
            result.setOrderNum(refundCommand.getOrderNum());
            result.setRefundNum(refundCommand.getRefundNum());
            result.setOutOrderNum(extractOrderNo(resp));
            result.setOutRefundNum(extractRefundNo(resp));
            // The refund amount is echoed from the command, not read from the response, so it is
            // set even when the refund fails.
            result.setRefundAmount(refundCommand.getRefundAmount());
            result.setData(resp);
            result.setSuccess(resp != null && resp.isSuccess());
            if (!result.isSuccess()) {
                if (resp != null) {
                    result.setThirdPartCode(StringUtils.isNotBlank(resp.getRespCode()) ? resp.getRespCode() : resp.getReturnCode());
                    result.setThirdPartMsg(cmbFailMsg(resp, "招商退款失败"));
                } else {
                    result.setThirdPartCode("CMB_NULL");
                    result.setThirdPartMsg("招商退款返回为空");
                }
            }
            return result;
        } catch (Exception e) {
            log.error("cmb scanPay refund error, orderNum={}, refundNum={}, requestId={}, message={}",
                    refundCommand.getOrderNum(), refundCommand.getRefundNum(), refundCommand.getRequestId(), e.getMessage(), e);
            // The catch path still sets the order and refund numbers, so a failed result can be
            // matched back to its request.
            RefundChannelResult<Object> result = new RefundChannelResult<>();
            result.setOrderNum(refundCommand.getOrderNum());
            result.setRefundNum(refundCommand.getRefundNum());
            result.setSuccess(false);
            result.setThirdPartCode("CMB_ERROR");
            result.setThirdPartMsg(buildFriendlyErrorMsg("招商退款失败", e));
            return result;
        }
    }

    /**
     * Queries refund status by original order number and refund serial number. Status and amount
     * are mapped even when the response is unsuccessful.
     */
    @Override
    public RefundQueryChannelResult<Object> queryRefund(RefundQueryCommand queryRefundCommand) throws IllegalCommandException, ChannelException {
        try {
            CmbConfig cmbConfig = resolveConfig(queryRefundCommand.getChannelConfig(), queryRefundCommand.getProviderConfig());
            CmbScanPayClient client = new CmbScanPayClient(cmbConfig);
            Map<String, Object> extra = queryRefundCommand.getExtraParams() == null
                    ? Maps.<String, Object>newHashMap() : queryRefundCommand.getExtraParams();

            CmbScanPayRefundStatusQueryReq req = new CmbScanPayRefundStatusQueryReq();
            req.setMerId(cmbConfig.getMerId());
            req.setOrderId(queryRefundCommand.getOrderNum());
            req.setRefundSerialNo(queryRefundCommand.getRefundNum());
            // queryType falls back to "A" unless the extra parameters supply a value.
            req.setQueryType(stringVal(extra, "queryType", "A"));

            CmbScanPayRefundStatusQueryResp resp = client.scanPayRefundStatusQuery(req);
            RefundQueryChannelResult<Object> result = new RefundQueryChannelResult<>();
            result.setOrderNum(queryRefundCommand.getOrderNum());
            result.setOutOrderNum(extractOrderNo(resp));
            result.setRefundNum(queryRefundCommand.getRefundNum());
            result.setOutRefundNum(extractRefundNo(resp));
            result.setRefundStatus(mapRefundStatus(resp));
            result.setRefundAmount(parseFenAmount(resp));
            if (resp != null) {
                // The raw gateway status is kept next to the mapped RefundStatus, taking
                // refundStatus first and status second.
                result.setThirdPartStatus(CmbSignUtil.firstNonBlank(resp.getRefundStatus(), resp.getStatus()));
            }
            result.setData(resp);
            result.setSuccess(resp != null && resp.isSuccess());
            if (!result.isSuccess()) {
                if (resp != null) {
                    result.setThirdPartCode(StringUtils.isNotBlank(resp.getRespCode()) ? resp.getRespCode() : resp.getReturnCode());
                    result.setThirdPartMsg(cmbFailMsg(resp, "招商退款查询失败"));
                } else {
                    result.setThirdPartCode("CMB_NULL");
                    result.setThirdPartMsg("招商退款查询返回为空");
                }
            }
            return result;
        } catch (Exception e) {
            log.error("cmb scanPay queryRefund error, orderNum={}, refundNum={}, requestId={}, message={}",
                    queryRefundCommand.getOrderNum(), queryRefundCommand.getRefundNum(), queryRefundCommand.getRequestId(), e.getMessage(), e);
            RefundQueryChannelResult<Object> result = new RefundQueryChannelResult<>();
            result.setOrderNum(queryRefundCommand.getOrderNum());
            result.setRefundNum(queryRefundCommand.getRefundNum());
            result.setSuccess(false);
            result.setThirdPartCode("CMB_ERROR");
            result.setThirdPartMsg(buildFriendlyErrorMsg("招商退款查询失败", e));
            return result;
        }
    }

    /**
     * Builds a user-facing message from a prefix and the exception's message, falling back to the
     * cause's message when the top-level one is blank. For example, an exception whose message is
     * "timeout" gives prefix + "，原因：timeout". When both messages are blank, only the prefix is
     * returned.
     */
    private String buildFriendlyErrorMsg(String prefix, Exception e) {
        String causeMsg = e == null ? null : e.getMessage();
        if (StringUtils.isBlank(causeMsg) && e != null && e.getCause() != null) {
            causeMsg = e.getCause().getMessage();
        }
        if (StringUtils.isBlank(causeMsg)) {
            return prefix;
        }
        return prefix + "，原因：" + causeMsg;
    }

    /**
     * 检查招商商户配置是否完整（四个必填字段）。
     *
     * @return 不完整时返回具体提示；完整时返回 null
     */
    private String validateCmbConfig(CmbConfig cfg) {
        if (cfg == null) {
            return "招商支付配置为空";
        }
        if (StringUtils.isBlank(cfg.getSubMerId()) || StringUtils.isBlank(cfg.getSubStoreId())
                || StringUtils.isBlank(cfg.getUserId()) || StringUtils.isBlank(cfg.getTermId())) {
            return "招商支付配置不完整，请补全经营商户号、门店号、收银员、终端号";
        }
        return null;
    }

    /**
     * A non-blank provider config takes priority over the channel config. The gateway host is
     * always overwritten from the environment properties, so any host in the JSON is ignored.
     */
    private CmbConfig resolveConfig(String channelConfig, String providerConfig) {
        String json = StringUtils.isNotBlank(providerConfig) ? providerConfig : channelConfig;
        CmbConfig cfg = CmbConfig.fromJson(json);
        cfg.setGatewayHost(cmbEnvProperties.getGatewayBaseUrl());
        return cfg;
    }

    /**
     * Converts yuan to whole fen, rounding half up. For example, 12.345 gives 1234.5 and rounds to
     * "1235", and null gives "0". toPlainString keeps large values out of exponent notation.
     */
    private String toFen(BigDecimal yuan) {
        if (yuan == null) {
            return "0";
        }
        return yuan.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Reads the first non-blank of txnAmt, amount and refundAmount and converts fen to yuan at
     * scale 2, so "1999" becomes 19.99. isNumeric accepts digits only, so values such as "-100" or
     * "12.50" give null instead of a parse error.
     */
    private BigDecimal parseFenAmount(CmbScanPayOrderStatusQueryResp resp) {
        if (resp == null) {
            return null;
        }
        String txt = CmbSignUtil.firstNonBlank(resp.getTxnAmt(), resp.getAmount(), resp.getRefundAmount());
        if (StringUtils.isBlank(txt) || !StringUtils.isNumeric(txt)) {
            return null;
        }
        return new BigDecimal(txt).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * The same conversion as above, but only the refundAmount field is consulted.
     */
    private BigDecimal parseFenAmount(CmbScanPayRefundStatusQueryResp resp) {
        if (resp == null) {
            return null;
        }
        String txt = CmbSignUtil.firstNonBlank(resp.getRefundAmount());
        if (StringUtils.isBlank(txt) || !StringUtils.isNumeric(txt)) {
            return null;
        }
        return new BigDecimal(txt).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * Uppercases the first non-blank of four status fields. Exact matches on the success values
     * come first, so "SUCCESS" maps to PAID. After that, a substring test maps values such as
     * "TRADE_CLOSED" or "REFUNDED" to CLOSED. Everything else, including a null status or null
     * response, maps to UNPAID.
     */
    private OrderStatus mapOrderStatus(CmbScanPayOrderStatusQueryResp resp) {
        if (resp == null) {
            return OrderStatus.UNPAID;
        }
        String status = StringUtils.upperCase(CmbSignUtil.firstNonBlank(resp.getOrderStatus(), resp.getTxnStatus(), resp.getTradeStatus(), resp.getStatus()));
        if (StringUtils.equalsAny(status, "SUCCESS", "PAID", "210", "240")) {
            return OrderStatus.PAID;
        }
        if (StringUtils.containsAny(status, "CLOSE", "CANCEL", "FAIL", "REFUND")) {
            return OrderStatus.CLOSED;
        }
        return OrderStatus.UNPAID;
    }

    /**
     * All checks here are substring tests, and success is tested first, so a value containing both
     * a success word and "FAIL" maps to REFUND_SUCCESS. A null response or an unmatched status
     * maps to REFUNDING.
     */
    private RefundStatus mapRefundStatus(CmbScanPayRefundStatusQueryResp resp) {
        if (resp == null) {
            return RefundStatus.REFUNDING;
        }
        String status = StringUtils.upperCase(CmbSignUtil.firstNonBlank(resp.getRefundStatus(), resp.getStatus(), resp.getTradeStatus()));
        if (StringUtils.containsAny(status, "SUCCESS", "FINISH", "210", "240")) {
            return RefundStatus.REFUND_SUCCESS;
        }
        if (StringUtils.containsAny(status, "FAIL", "CLOSE")) {
            return RefundStatus.REFUND_FAILED;
        }
        return RefundStatus.REFUNDING;
    }

    /**
     * Bank-side order numbers are tried in a fixed preference order, so bankOrderNo wins whenever
     * it is non-blank.
     */
    private String extractOrderNo(CmbScanPayOrderResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankOrderNo(), resp.getBankOrderId(), resp.getOutOrderNum(), resp.getOrderNo());
    }

    private String extractOrderNo(CmbScanPayOrderStatusQueryResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankOrderNo(), resp.getBankOrderId(), resp.getOutOrderNum(), resp.getOrderNo());
    }

    /**
     * The refund response types expose only bankOrderNo for the order number, so the refund
     * overloads read that field alone.
     */
    private String extractOrderNo(CmbScanPayRefundResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankOrderNo());
    }

    private String extractOrderNo(CmbScanPayRefundStatusQueryResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankOrderNo());
    }

    /**
     * Prefers the bank's refund serial number, then the reference number, then the outbound
     * number, then the plain refund number.
     */
    private String extractRefundNo(CmbScanPayRefundResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankRefundSerialNo(), resp.getRefundRefNo(), resp.getOutRefundNum(), resp.getRefundNo());
    }

    private String extractRefundNo(CmbScanPayRefundStatusQueryResp resp) {
        if (resp == null) {
            return null;
        }
        return CmbSignUtil.firstNonBlank(resp.getBankRefundSerialNo(), resp.getRefundRefNo(), resp.getOutRefundNum(), resp.getRefundNo());
    }

    /**
     * The production QR prefix is matched only at the start of a URL; the replacement host is used
     * only in UAT.
     */
    private static final String CMB_QR_PROD_PREFIX = "https://qr.95516.com";
    private static final String CMB_QR_UAT_REPLACEMENT = "http://payment-uat.cs.cmburl.cn";

    /**
     * Direct URL fields are tried first. If all are blank, bizContent is parsed as JSON and the
     * same keys are searched there. Malformed bizContent makes fastjson throw, which order reports
     * as CMB_ERROR.
     */
    private String extractQrUrl(CmbScanPayOrderResp resp) {
        if (resp == null) {
            return null;
        }
        String url = CmbSignUtil.firstNonBlank(resp.getCodeUrl(), resp.getQrCode(), resp.getQrCodeUrl(),
                resp.getPayUrl(), resp.getUrl(), resp.getJsonRequestData());
        if (StringUtils.isNotBlank(url)) {
            return replaceQrUrlForUat(url);
        }
        if (StringUtils.isNotBlank(resp.getBizContent())) {
            JSONObject biz = JSONObject.parseObject(resp.getBizContent());
            if (biz != null) {
                String bizUrl = CmbSignUtil.firstNonBlank(biz.getString("qrCode"), biz.getString("codeUrl"),
                        biz.getString("qrCodeUrl"), biz.getString("payUrl"),
                        biz.getString("url"), biz.getString("jsonRequestData"));
                return replaceQrUrlForUat(bizUrl);
            }
        }
        return null;
    }

    /**
     * UAT 环境将生产码前缀 qr.95516.com 替换为测试前缀。
     */
    private String replaceQrUrlForUat(String url) {
        // Outside UAT, or for a blank URL, the value is returned untouched.
        if (StringUtils.isBlank(url) || !cmbEnvProperties.isUat()) {
            return url;
        }
        if (url.startsWith(CMB_QR_PROD_PREFIX)) {
            // Only the host prefix is swapped and the rest of the path and query is kept, so the
            // production prefix followed by "/abc" becomes the UAT replacement followed by "/abc".
            String path = url.substring(CMB_QR_PROD_PREFIX.length());
            return CMB_QR_UAT_REPLACEMENT + path;
        }
        return url;
    }

    /**
     * Any non-null value is turned into text with String.valueOf, so 5 becomes "5". An empty
     * string is kept as-is rather than replaced by the default.
     */
    private String stringVal(Map<String, Object> map, String key, String defaultVal) {
        Object v = map.get(key);
        return v == null ? defaultVal : String.valueOf(v);
    }

    private String stringVal(String val, String defaultVal) {
        return StringUtils.isBlank(val) ? defaultVal : val;
    }

    /**
     * Prefers respMsg, then returnMsg, and falls back to the given default when both are blank.
     */
    private String cmbFailMsg(CmbBaseResp resp, String defaultMsg) {
        if (resp == null) {
            return defaultMsg;
        }
        return CmbSignUtil.firstNonBlank(resp.getRespMsg(), resp.getReturnMsg(), defaultMsg);
    }
}
