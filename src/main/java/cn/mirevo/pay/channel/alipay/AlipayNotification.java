/*
 * Handles asynchronous Alipay callbacks for payments, refunds and fund transfers, turning each
 * into a NotificationChannelResult that carries an ack string, the app id, a status-change flag
 * and callback data. notify reads the parameters from the request parameter map or, when that map
 * is empty, from a URL-encoded body. It then finds the order or transfer they name, loads that
 * merchant's channel config and verifies the RSA2 certificate signature against it. Verified
 * messages are routed by field: a msg_method goes to transNotify, a non-zero refund_fee goes to
 * refundNotify, and anything else goes to the order handlers, which share setPostStatus to map
 * Alipay trade states. A transfer that fails because the account and name do not match also
 * records a PayEvent.
 */
package cn.mirevo.pay.channel.alipay;

import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayeeAccountType;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.channel.PayChannelNotification;
import cn.mirevo.pay.channel.alipay.enums.AliTradeStatus;
import cn.mirevo.pay.channel.alipay.enums.AliTransStatus;
import cn.mirevo.pay.channel.alipay.utils.AlipayClientUtil;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.dao.servicedao.PayOrderServiceDao;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.notification.HttpRequestContext;
import cn.mirevo.pay.notification.NotificationChannelResult;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 回调接口
 */
@Slf4j
@Service
public class AlipayNotification implements PayChannelNotification {

    /**
     * Root folder prefix handed to AlipayClientUtil along with the channel config to resolve the
     * Alipay public certificate path used for signature checks; falls back to cert when the
     * property is unset.
     */
    @Value("${pay.certRootPrefix:cert}")
    private String rootPrefix;

    @Autowired
    private PayOrderMapper payOrderMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayTransServiceDao payTransServiceDao;
    @Autowired
    private PayOrderServiceDao payOrderServiceDao;
    @Autowired
    private PayEventMapper payEventMapper;

    @Override
    public PayChannelCode getChannelCode() {
        return PayChannelCode.PAY_CHANNEL_CODE_ALIPAY;
    }

    @Override
    public NotificationChannelResult notify(HttpRequestContext httpRequestContext) {
        log.info("notify with context={}", JSON.toJSONString(httpRequestContext));
        // Shared result object; the handlers fill in this same instance and usually return it.
        NotificationChannelResult notificationChannelResult = new NotificationChannelResult();
        try {
            // The form-parameter path runs only when the parameter map has entries; otherwise the
            // raw body is parsed further down.
            if (MapUtils.isNotEmpty(httpRequestContext.getParameterMap())) {
                Map<String, String[]> parameterMap = httpRequestContext.getParameterMap();
                // Multi-valued parameters are flattened by joining with commas, so a key sent
                // twice with values 1 and 2 becomes 1,2; this flattened map is what the signature
                // is checked against.
                Map<String, String> paramMap = parameterMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(",", entry.getValue())));
                log.info("receive alipay notice={}", JSON.toJSONString(paramMap));
                // 根据应用 获取支付宝公钥证书
                // 获取商户的订单号
                String orderNum = paramMap.get("out_trade_no");
                String channelConfig = null;
                PayOrder order = null;
                // A blank out_trade_no is allowed here because transfer callbacks carry their
                // identifier inside biz_content instead.
                if (StringUtils.isNotBlank(orderNum)) {
                    order = payOrderMapper.queryByOrderNum(orderNum);
                    if (Objects.isNull(order)) {
                        log.error("根据orderNum查询不到订单,无法处理支付和退款回调, orderNum={}", orderNum);
                        notificationChannelResult.setAck("fail");
                        return notificationChannelResult;
                    }
                    // Prefers the service-provider app config when its id is present and positive,
                    // so provider id 7 uses config 7, while null or 0 falls back to the order's
                    // own merchant app config.
                    Long payMchAppConfigId = Objects.nonNull(order.getProviderMchAppConfigId())
                            && order.getProviderMchAppConfigId() > 0
                            ? order.getProviderMchAppConfigId() : order.getMchAppConfigId();
                    PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.selectById(payMchAppConfigId);
                    if (Objects.nonNull(payMchAppConfig)) {
                        channelConfig = payMchAppConfig.getConfig();
                    } else {
                        log.error("配置不存在，请检查， orderNum={}", order.getOrderNum());
                    }
                }
                String msgMethod = paramMap.get("msg_method");
                // Transfer-change messages replace any order-based config with the final channel
                // config for the transfer's app, found through the out_biz_no inside the JSON
                // biz_content.
                if (StringUtils.equals(msgMethod, "alipay.fund.trans.order.changed")) {
                    String bizContentJson = paramMap.get("biz_content");
                    JSONObject bizContentMap = JSONObject.parseObject(bizContentJson);
                    String transNum = (String) bizContentMap.get("out_biz_no");
                    PayTrans payTrans = payTransServiceDao.queryTransByTransNum(transNum);
                    if (Objects.isNull(payTrans)) {
                        log.error("根据transNum查询不到转账单,transNum={}", transNum);
                        notificationChannelResult.setAck("fail");
                        return notificationChannelResult;
                    }

                    FinalConfig finalConfig = payOrderServiceDao.selectFinalPayConfig(getChannelCode().getValue(), payTrans.getAppId());
                    channelConfig = finalConfig.getChannelConfig();
                }
                // Without a config there is no certificate path to verify against, so the callback
                // is rejected.
                if (Objects.isNull(channelConfig)) {
                    log.error("channelConfig为空,无法处理支付和退款回调, orderNum={}", orderNum);
                    notificationChannelResult.setAck("fail");
                    return notificationChannelResult;
                }
                // A message with neither an order number nor a msg_method cannot be routed to any
                // handler.
                if (Objects.isNull(order) && StringUtils.isBlank(msgMethod)) {
                    log.error("根据orderNum查询不到订单,无法处理支付和退款回调, orderNum={}", orderNum);
                    notificationChannelResult.setAck("fail");
                    return notificationChannelResult;
                }

                // Checks the RSA2 signature over the flattened parameters using the public
                // certificate resolved from the chosen config; both routing branches below require
                // it to pass.
                boolean signVerified = AlipaySignature.rsaCertCheckV1(paramMap,
                    AlipayClientUtil.payConfig2AliPayChannelConfig(channelConfig, rootPrefix).getPublicCertPath(),
                    "UTF-8", "RSA2");

                // 签名是否为true
                if (signVerified && StringUtils.equals(paramMap.get("notify_type"), "trade_status_sync")) {
                    // refund_fee separates refund notices from payment notices. compareTo ignores
                    // scale, so 0.00 counts as zero and takes the order path, while 0.10 takes the
                    // refund path.
                    String refundFee = paramMap.get("refund_fee");
                    if (!StringUtils.isBlank(refundFee)
                            && (BigDecimal.ZERO.compareTo(new BigDecimal(refundFee)) != 0)) {
                        log.info("do refundNotify");
                        notificationChannelResult = refundNotify(notificationChannelResult,
                                paramMap, PayChannelType.get(order.getChannelType()).getServiceCode());
                    } else {
                        log.info("do orderNotify");
                        notificationChannelResult = orderNotify(notificationChannelResult, paramMap, order);
                    }
                    // The app id comes from the order whichever handler ran.
                    notificationChannelResult.setAppId(order.getAppId());
                }

                // 支付宝转账回调
                if (signVerified && StringUtils.isNotBlank(msgMethod)) {
                    notificationChannelResult = transNotify(notificationChannelResult, paramMap);
                }
                return notificationChannelResult;
            }

            // With an empty parameter map and an empty body there is nothing to process, so the
            // untouched result is returned.
            if (!StringUtils.isNotBlank(httpRequestContext.getBody())) {
                return notificationChannelResult;
            }
            String body = httpRequestContext.getBody();
            String[] arr = body.split("&");

            // Splits the body on & and each pair at its first =, URL-decoding both sides as UTF-8.
            // For example, a=1%2B2 gives key a and value 1+2, and a piece with no = becomes a key
            // with an empty value. A repeated key throws IllegalStateException, which is caught as
            // a parameter error.
            final Map<String, String> paramMap = Arrays.stream(arr)
                .collect(Collectors.toMap(item -> URLDecoder.decode(StringUtils.substringBefore(item, "="), StandardCharsets.UTF_8),
                    item -> URLDecoder.decode(StringUtils.substringAfter(item, "="), StandardCharsets.UTF_8)));
            log.info("receive alipay notice body ={}", JSON.toJSONString(paramMap));
            // 根据应用 获取支付宝公钥证书
            // 获取商户的订单号
            String orderNum = paramMap.get("out_trade_no");
            String channelConfig = null;
            PayOrder order = null;
            // Same order lookup and provider-versus-merchant config choice as in the parameter-map
            // path.
            if (StringUtils.isNotBlank(orderNum)) {
                order = payOrderMapper.queryByOrderNum(orderNum);
                if (Objects.isNull(order)) {
                    log.error("根据orderNum查询不到订单,无法处理支付和退款回调, orderNum={}", orderNum);
                    notificationChannelResult.setAck("fail");
                    return notificationChannelResult;
                }
                Long payMchAppConfigId = Objects.nonNull(order.getProviderMchAppConfigId())
                        && order.getProviderMchAppConfigId() > 0
                        ? order.getProviderMchAppConfigId() : order.getMchAppConfigId();
                PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.selectById(payMchAppConfigId);
                if (Objects.nonNull(payMchAppConfig)) {
                    channelConfig = payMchAppConfig.getConfig();
                } else {
                    log.error("配置不存在，请检查， orderNum={}", order.getOrderNum());
                }
            }
            String msgMethod = paramMap.get("msg_method");
            if (StringUtils.equals(msgMethod, "alipay.fund.trans.order.changed")) {
                String bizContentJson = paramMap.get("biz_content");
                JSONObject bizContentMap = JSONObject.parseObject(bizContentJson);
                String transNum = (String) bizContentMap.get("out_biz_no");
                PayTrans payTrans = payTransServiceDao.queryTransByTransNum(transNum);
                if (Objects.isNull(payTrans)) {
                    log.error("根据transNum查询不到转账单,transNum={}", transNum);
                    notificationChannelResult.setAck("fail");
                    return notificationChannelResult;
                }

                FinalConfig finalConfig = payOrderServiceDao.selectFinalPayConfig(getChannelCode().getValue(), payTrans.getAppId());
                channelConfig = finalConfig.getChannelConfig();
            }

            boolean signVerified = AlipaySignature.rsaCertCheckV1(paramMap,
                AlipayClientUtil.payConfig2AliPayChannelConfig(channelConfig, rootPrefix).getPublicCertPath(),
                "UTF-8", "RSA2");
            // 验签失败，直接返回失败
            if (!signVerified) {
                notificationChannelResult.setAck("fail");
                log.warn("验签失败,body={}", body);
                return notificationChannelResult;
            }

            // 支付宝转账回调
            if (signVerified && StringUtils.isNotBlank(msgMethod)) {
                notificationChannelResult = transNotify(notificationChannelResult, paramMap);
                return notificationChannelResult;
            }
            // A blank out_trade_no leaves no order to update, so the result goes back without an
            // ack set by this path.
            if (!signVerified || !StringUtils.isNotBlank(orderNum)) {
                return notificationChannelResult;
            }
            // The app id is set before the refund/order split so that the result from either
            // handler carries it.
            notificationChannelResult.setAppId(order.getAppId());
            String refundFee = paramMap.get("refund_fee");
            // Same refund_fee rule as above: a non-zero amount makes this a refund notice.
            if (StringUtils.isNotBlank(refundFee) && BigDecimal.ZERO.compareTo(new BigDecimal(refundFee)) != 0) {
                return refundNotify(notificationChannelResult, paramMap, PayChannelType.get(order.getChannelType()).getServiceCode());
            }
            // dealOrderNotify fills the shared result in place and returns null on success, or
            // that same result with a fail ack when the trade status is not recognised.
            final NotificationChannelResult failResult = dealOrderNotify(notificationChannelResult,
                    paramMap, orderNum, order);
            if (failResult == null) {
                return notificationChannelResult;
            }
            return failResult;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("{} 回调参数异常", getChannelCode().getDesc(), ex);
            notificationChannelResult.setAck("fail");
        } catch (Exception ex) {
            log.error("{} 回调未知异常", getChannelCode().getDesc(), ex);
            notificationChannelResult.setAck("fail");
        }
        return notificationChannelResult;
    }

    /**
     * Builds order callback data from a payment notice. It records Alipay's raw trade status and
     * the order's current status and lets setPostStatus pick the target status. It then copies the
     * order number, trade number, total amount and payment time. Returns null once the data is
     * stored and the ack is set to success, so callers must keep using the result they passed in.
     */
    private NotificationChannelResult dealOrderNotify(NotificationChannelResult notificationChannelResult,
                                      Map<String, String> paramMap, String orderNum, PayOrder order) {
        OrderCallBackData orderCallBackResult = OrderCallBackData.builder().build();

        // 交易状态
        String tradeStatus = paramMap.get("trade_status");
        orderCallBackResult.setOutOrderStatus(tradeStatus);
        orderCallBackResult.setPreOrderStatus(OrderStatus.get(order.getStatus()));
        final NotificationChannelResult failResult = setPostStatus(notificationChannelResult, paramMap,
                order, orderCallBackResult, tradeStatus);
        if (failResult != null) {
            return failResult;
        }
        // 商户订单号
        orderCallBackResult.setOrderNum(orderNum);
        // 支付宝交易号
        orderCallBackResult.setOutOrderNum(paramMap.get("trade_no"));
        // 付款金额
        orderCallBackResult.setPaidAmount(new BigDecimal(paramMap.get("total_amount")));
        // 付款时间
        orderCallBackResult.setSuccDate(DateUtil.getDate(paramMap.get("gmt_payment"), "yyyy-MM-dd HH:mm:ss"));

        // The change flag is read from the callback data only after both statuses and the payment
        // fields are set.
        notificationChannelResult.setData(orderCallBackResult);
        notificationChannelResult.setChange(orderCallBackResult.isStatusChange());
        notificationChannelResult.setAck("success");
        return null;
    }

    /**
     * Maps an Alipay trade status onto the order's post status: TRADE_SUCCESS and TRADE_FINISHED
     * both mean PAID, WAIT_BUYER_PAY means UNPAID and TRADE_CLOSED means CLOSED. Returns null when
     * a status was set; any other value sets the ack to fail and returns the result so the caller
     * stops.
     */
    private NotificationChannelResult setPostStatus(NotificationChannelResult notificationChannelResult,
                                Map<String, String> map, PayOrder order,
                                OrderCallBackData orderCallBackResult, String tradeStatus) {
        // 交易状态 有效枚举值：WAIT_BUYER_PAY 交易创建，等待买家付款、 TRADE_CLOSED 未付款交易超时关闭，或支付完成后全额退款、
        // TRADE_SUCCESS 交易支付成功、TRADE_FINISHED 交易结束，不可退款
        switch (AliTradeStatus.getByName(tradeStatus)) {
            case TRADE_SUCCESS: {
                orderCallBackResult.setPostOrderStatus(OrderStatus.PAID);
                // For a successful trade the payment time is set here only when gmt_payment is
                // present; both callers then set it again from the same field.
                String gmtPayment = map.get("gmt_payment");
                if (StringUtils.isNotBlank(gmtPayment)) {
                    orderCallBackResult.setSuccDate(DateUtil.getDate(gmtPayment, "yyyy-MM-dd HH:mm:ss"));
                }
                break;
            }
            case WAIT_BUYER_PAY:
                orderCallBackResult.setPostOrderStatus(OrderStatus.UNPAID);
                break;
            case TRADE_CLOSED:
                orderCallBackResult.setPostOrderStatus(OrderStatus.CLOSED);
                break;
            case TRADE_FINISHED:
                orderCallBackResult.setPostOrderStatus(OrderStatus.PAID);
                break;
            default:
                log.error("{} 回调支付状态异常:{}", PayChannelType.get(order.getChannelType()).getDesc(), tradeStatus);
                notificationChannelResult.setAck("fail");
                return notificationChannelResult;
        }
        return null;
    }

    /**
     * <pre>
     *   {
     *     	    "gmt_create":"2019-09-29 17:11:13",
     *     	    "charset":"utf-8",
     *     	    "sign":"<sign>",
     *     	    "notify_id":"<notify-id>",
     *     	    "notify_type":"trade_status_sync",
     *     	    "trade_status":"TRADE_SUCCESS",
     *     	    "receipt_amount":"0.01",
     *     	    "app_id":"<app-id>",
     *     	    "buyer_pay_amount":"0.01",
     *     	    "sign_type":"RSA2",
     *     	    "gmt_payment":"2019-09-29 17:11:18",
     *     	    "notify_time":"2019-09-29 17:11:18",
     *     	    "version":"1.0",
     *     	    "out_trade_no":"<order-num>",
     *     	    "total_amount":"0.01",
     *     	    "trade_no":"<trade-no>",
     *     	    "auth_app_id":"<app-id>",
     *     	    "point_amount":"0.00"
     *     	}
     * </pre>
     */
    private NotificationChannelResult<OrderCallBackData> orderNotify(
        NotificationChannelResult notificationChannelResult, Map<String, String> paramMap, PayOrder order)
        throws ChannelException {

        // Works like dealOrderNotify but also requires out_trade_no and returns the filled result
        // itself rather than null; the order passed in supplies the previous status and the
        // channel type for messages.
        OrderCallBackData orderCallBackResult = OrderCallBackData.builder().build();

        // 交易状态
        String tradeStatus = paramMap.get("trade_status");
        orderCallBackResult.setOutOrderStatus(tradeStatus);
        orderCallBackResult.setPreOrderStatus(OrderStatus.get(order.getStatus()));
        final NotificationChannelResult failResult = setPostStatus(notificationChannelResult, paramMap,
                order, orderCallBackResult, tradeStatus);
        if (failResult != null) {
            return failResult;
        }

        // 商户订单号
        String outTradeNo = paramMap.get("out_trade_no");
        // A blank out_trade_no throws IllegalArgumentException, which notify turns into a fail
        // ack.
        Preconditions.checkArgument(StringUtils.isNoneBlank(outTradeNo),
            "%s 回调退款参数异常 系统生成交易号为空", PayChannelType.get(order.getChannelType()).getDesc());
        orderCallBackResult.setOrderNum(outTradeNo);
        // 支付宝交易号
        orderCallBackResult.setOutOrderNum(paramMap.get("trade_no"));
        // 付款金额
        orderCallBackResult.setPaidAmount(new BigDecimal(paramMap.get("total_amount")));
        // 付款时间
        orderCallBackResult.setSuccDate(DateUtil.getDate(paramMap.get("gmt_payment"), "yyyy-MM-dd HH:mm:ss"));

        notificationChannelResult.setData(orderCallBackResult);
        notificationChannelResult.setChange(orderCallBackResult.isStatusChange());
        notificationChannelResult.setAck("success");
        return notificationChannelResult;
    }

    /**
     * <pre>
     * {
     *     "gmt_create":"2019-10-14 10:09:20",
     *     "charset":"UTF-8",
     *     "gmt_payment":"2019-10-14 10:09:20",
     *     "notify_time":"2019-10-14 10:09:21",
     *     "sign":"<sign>",
     *     "invoice_amount":"0.10",
     *     "notify_id":"<notify-id>",
     *     "fund_bill_list":"[{\"amount\":\"0.10\",\"fundChannel\":\"ALIPAYACCOUNT\"}]",
     *     "notify_type":"trade_status_sync",
     *     "trade_status":"TRADE_SUCCESS",
     *     "receipt_amount":"0.10",
     *     "buyer_pay_amount":"0.10",
     *     "app_id":"<app-id>",
     *     "sign_type":"RSA2",
     *     "gmt_close":"2019-10-14 12:10:21",
     *     "version":"1.0",
     *     "out_trade_no":"<order-num>",
     *     "total_amount":"0.10",
     *     "trade_no":"<trade-no>",
     *     "auth_app_id":"<app-id>",
     *     "point_amount":"0.00"
     * }
     * </pre>
     * @param notificationChannelResult 通知结果对象
     * @param paramMap    回调参数
     * @param channelCode 渠道代码
     */
    private NotificationChannelResult<RefundCallBackData> refundNotify(
        NotificationChannelResult notificationChannelResult, Map<String, String> paramMap,
                                   String channelCode)
        throws ChannelException {

        // 支付宝退款使用的是商户单号
        String refundNum = paramMap.get("out_biz_no");
        // The refund is looked up by Alipay's out_biz_no, which carries the merchant refund
        // number; a blank value throws and is caught by notify as a parameter error.
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNum),
            "out_biz_no is null or empty, 支付宝refundNum不应该为空");
        PayRefund payRefund = payRefundMapper.queryByRefundNum(refundNum);
        // An unknown refund number rejects the callback with fail before any callback data is
        // built.
        if (Objects.isNull(payRefund)) {
            log.info("refundOrder is null, refundNum={}", refundNum);
            notificationChannelResult.setAck("fail");
            return notificationChannelResult;
        }
        RefundCallBackData refundCallBackResult = RefundCallBackData.builder().build();

        // 交易状态
        String tradeStatus = paramMap.get("trade_status");
        boolean isSuccess = false;

        // TRADE_SUCCESS and TRADE_CLOSED both map to a successful refund. Any other status leaves
        // the post status unset and forces a fail ack further down, though the data is still
        // attached.
        refundCallBackResult.setPreRefundStatus(RefundStatus.get(payRefund.getStatus()));
        // 交易状态 有效枚举值：WAIT_BUYER_PAY 交易创建，等待买家付款、 TRADE_CLOSED 未付款交易超时关闭，或支付完成后全额退款、
        // TRADE_SUCCESS 交易支付成功、TRADE_FINISHED 交易结束，不可退款
        if (StringUtils.equals(AliTradeStatus.TRADE_SUCCESS.name(), tradeStatus)) {
            refundCallBackResult.setPostRefundStatus(RefundStatus.REFUND_SUCCESS);
            isSuccess = true;
        } else if (StringUtils.equals(AliTradeStatus.TRADE_CLOSED.name(), tradeStatus)) {
            refundCallBackResult.setPostRefundStatus(RefundStatus.REFUND_SUCCESS);
            isSuccess = true;
        } else {
            log.error("{} 回调退款状态异常:{}", channelCode, tradeStatus);
        }

        // 商户订单号
        refundCallBackResult.setOrderNum(paramMap.get("out_trade_no"));
        // 支付宝交易号
        refundCallBackResult.setOutOrderNum(paramMap.get("trade_no"));
        // 退款订单号
        refundCallBackResult.setRefundNum(paramMap.get("out_biz_no"));
        // 退款金额
        refundCallBackResult.setRefundAmount(new BigDecimal(paramMap.get("refund_fee")));
        // 退款时间
        refundCallBackResult.setRefundDate(DateUtil.getDate(paramMap.get("gmt_refund"), "yyyy-MM-dd HH:mm:ss"));

        // Data and the change flag are attached even when the trade status was not recognised.
        notificationChannelResult.setData(refundCallBackResult);
        notificationChannelResult.setChange(refundCallBackResult.isStatusChange());
        if (isSuccess) {
            notificationChannelResult.setAck("success");
        } else {
            notificationChannelResult.setAck("fail");
        }
        return notificationChannelResult;
    }

    /**
     * Handles fund-transfer change notices, whose fields live in the JSON biz_content. It finds
     * the transfer by out_biz_no, maps Alipay's status onto a TransStatus and records the amount
     * and Alipay's fund order id. SUCCESS, FAIL, REFUND and DEALING each ack success; only an
     * unrecognised status acks fail. A blank out_biz_no or an unknown transfer throws
     * IllegalArgumentException, which notify catches.
     */
    private NotificationChannelResult<TransCallBackData> transNotify(NotificationChannelResult notificationChannelResult, Map<String, String> paramMap) {
        String bizContentJson = paramMap.get("biz_content");
        JSONObject bizContentMap = JSONObject.parseObject(bizContentJson);
        String transNum = (String) bizContentMap.get("out_biz_no");
        Preconditions.checkArgument(StringUtils.isNotBlank(transNum), "out_biz_no is null or empty, 支付宝transNum不应该为空");
        PayTrans payTrans = payTransServiceDao.queryTransByTransNum(transNum);
        Preconditions.checkArgument(Objects.nonNull(payTrans), "转账单不存在");

        TransCallBackData transCallBackData = TransCallBackData.builder().build();

        String transStatus = (String) bizContentMap.get("status");
        boolean isSuccess = false;

        transCallBackData.setPreTransStatus(TransStatus.get(payTrans.getStatus()));
        // 支付宝转账状态 转账的状态，有如下取值：
        //SUCCESS：成功
        //FAIL：失败（转账到银行卡失败时，汇款会退回到支付宝账户）
        //REFUND：退票
        //DEALING：处理中
        if (StringUtils.equals(AliTransStatus.SUCCESS.name(), transStatus)) {
            transCallBackData.setPostTransStatus(TransStatus.TRANS_STATUS_SUCC);
            isSuccess = true;
        } else if (StringUtils.equals(AliTransStatus.FAIL.name(), transStatus)) {
            transCallBackData.setPostTransStatus(TransStatus.TRANS_STATUS_FAILED);
            transCallBackData.setThirdPartCode((String) bizContentMap.get("error_code"));
            transCallBackData.setThirdPartMsg((String) bizContentMap.get("fail_reason"));
            isSuccess = true;
        } else if (StringUtils.equals(AliTransStatus.REFUND.name(), transStatus)) {
            transCallBackData.setPostTransStatus(TransStatus.TRANS_STATUS_REFUNDED);
            isSuccess = true;
        } else if (StringUtils.equals(AliTransStatus.DEALING.name(), transStatus)) {
            transCallBackData.setPostTransStatus(TransStatus.TRANS_STATUS_DEALING);
            isSuccess = true;
        } else {
            log.error("{} 回调转账状态异常:{}", getChannelCode().getValue(), transStatus);
        }

        // 转账单号
        transCallBackData.setTransNum((String) bizContentMap.get("out_biz_no"));
        // pay_fund_order_id is copied only when present; otherwise the outbound transfer number
        // stays unset.
        if (Objects.nonNull(bizContentMap.get("pay_fund_order_id"))) {
            transCallBackData.setOutTransNum((String) bizContentMap.get("pay_fund_order_id"));
        }
        // 转账金额
        transCallBackData.setTransAmount(new BigDecimal((String) bizContentMap.get("trans_amount")));
        transCallBackData.setOutTransStatus((String) bizContentMap.get("status"));
        notificationChannelResult.setData(transCallBackData);
        // The app id comes from the stored transfer, since transfer callbacks reference no order.
        notificationChannelResult.setAppId(payTrans.getAppId());
        notificationChannelResult.setChange(transCallBackData.isStatusChange());
        if (isSuccess) {
            notificationChannelResult.setAck("success");
        } else {
            notificationChannelResult.setAck("fail");
        }
        // Only the FAIL branch sets the reason, so an event is queued only when Alipay reports
        // that the account number and holder name do not match. The refund header found by
        // transfer number links the event to any related refund and order.
        if ("账号和户名不一致".equals(transCallBackData.getThirdPartMsg())) {
            PayRefundHeader refundHeader = payTransServiceDao.getPayTransMapper().queryRefundHeader(transNum);
            final PayEvent payEvent = buildPayEvent(payTrans, refundHeader);
            payEventMapper.insert(payEvent);
        }
        return notificationChannelResult;
    }

    /**
     * Builds a waiting TransWrongAccount event whose message is JSON holding the Alipay account
     * type and the stored payee account info. The unique id is a random UUID with its hyphens
     * removed, giving 32 hex characters. Refund and order numbers become empty strings when no
     * refund header exists.
     */
    private PayEvent buildPayEvent(PayTrans payTrans, PayRefundHeader refundHeader) {
        PayEvent payEvent = new PayEvent();
        payEvent.setAppId(payTrans.getAppId());
        payEvent.setStatus(PayMessageStatus.WAITING.getValue());
        TransWrongAccountDto transWrongAccountDto = new TransWrongAccountDto();
        transWrongAccountDto.setAccountType(PayeeAccountType.ALIPAY_ACCOUNT.getType());
        transWrongAccountDto.setAccountMap(JSONObject.parseObject(payTrans.getRevAccountInfo()));
        payEvent.setMessage(JSON.toJSONString(transWrongAccountDto));
        payEvent.setEventType(PayEventType.TransWrongAccount.getType());
        payEvent.setBizTransNum(payTrans.getBizTransNum());
        payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
        payEvent.setCreateTime(LocalDateTime.now());
        payEvent.setBizRefundNum(refundHeader != null ? refundHeader.getBizRefundNum() : "");
        payEvent.setBizOrderNum(refundHeader != null ? refundHeader.getBizOrderNum() : "");
        return payEvent;
    }

}
