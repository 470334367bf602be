/*
 * Handles asynchronous payment and refund notices from the WeChat Pay channel and builds the XML
 * acknowledgement sent back. notify parses the XML body, finds the order or refund to learn the
 * app id, loads the merchant config by mch_id (and app id if known) to get the key, then passes
 * control to orderNotify for payment notices or refundNotify when an encrypted req_info is
 * present. Those helpers fill the shared NotificationChannelResult with callback data, the change
 * flag and the app id, and set return_code and return_msg in a shared ack map. Every exit path of
 * notify serialises that map into the result's ack, including early exits and exceptions.
 */
package cn.mirevo.pay.channel.wechat;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.channel.PayChannelNotification;
import cn.mirevo.pay.channel.wechat.enums.WXRefundStatus;
import cn.mirevo.pay.channel.wechat.sdk.WXPayConstants;
import cn.mirevo.pay.channel.wechat.sdk.WXPayUtil;
import cn.mirevo.pay.common.enums.PayChannelConfigType;
import cn.mirevo.pay.common.utils.AES256Util;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.notification.HttpRequestContext;
import cn.mirevo.pay.notification.NotificationChannelResult;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 服务商回调.
 * 
 * 
 */
@Service
public class WechatNotification implements PayChannelNotification {

    private static final Logger log = LoggerFactory.getLogger(WechatNotification.class);

    @Autowired
    private PayOrderMapper payOrderMapper;

    @Autowired
    private PayRefundMapper payRefundMapper;

    @Autowired
    private PayRefundHeaderMapper payRefundHeaderMapper;

    /**
     * Merchant config lookups: notify queries by mch_id alone or by app id together with mch_id.
     */
    @Autowired
    private PayMchConfigMapper channelConfigMapper;

    /**
     * Identifies this handler as the weixin channel; notify also uses its description when logging
     * unexpected errors.
     */
    @Override
    public PayChannelCode getChannelCode() {

        return PayChannelCode.PAY_CHANNEL_CODE_WEIXIN;
    }

    @Override
    public NotificationChannelResult notify(HttpRequestContext httpRequestContext) {
        log.info("notify with context={}", httpRequestContext);
        // Acknowledgement fields written by every branch and both helpers; failAck and successAck
        // overwrite the same two keys, so the last call decides what the channel receives.
        Map<String, String> ack = new HashMap<>();
        NotificationChannelResult notificationChannelResult = new NotificationChannelResult();
        try {

            // A parse failure of the XML body jumps to the catch below and is answered with a FAIL
            // ack.
            Map<String, String> result = WXPayUtil.xmlToMap(httpRequestContext.getBody());
            log.info("receive weixin notice={}", JSON.toJSONString(result));
            String orderNum = result.get("out_trade_no");
            String refundNum = result.get("out_refund_no");

            // A notice with out_trade_no is matched to an order and one with out_refund_no to a
            // refund. A notice with neither and no req_info is answered SUCCESS and ignored. If
            // req_info is present without either number, appId stays empty and the config lookup
            // falls back to mch_id alone.
            String appId = "";
            if (StringUtils.isNotBlank(orderNum)) {
                PayOrder payOrder = payOrderMapper.queryByOrderNum(orderNum);
                if (Objects.isNull(payOrder)) {
                    log.error("订单不存在，无法刷新状态, orderNum={}", orderNum);
                    failAck(ack, "订单不存在");
                    ackMap2Str(ack, notificationChannelResult);
                    return notificationChannelResult;
                }
                appId = payOrder.getAppId();
            } else if (StringUtils.isNotBlank(refundNum)) {
                PayRefund payRefund = payRefundMapper.queryByRefundNum(refundNum);
                if (Objects.isNull(payRefund)) {
                    log.error("退款单不存在，无法刷新状态, refundNum={}", refundNum);
                    failAck(ack, "退款单不存在");
                    ackMap2Str(ack, notificationChannelResult);
                    return notificationChannelResult;
                }
                // A refund's app id comes from its parent order, found through the refund's stored
                // order number.
                PayOrder payOrder = payOrderMapper.queryByOrderNum(payRefund.getOrderNum());
                appId = payOrder.getAppId();
            } else if (StringUtils.isBlank(result.get("req_info"))) {
                //成功忽略
                successAck(ack);
                ackMap2Str(ack, notificationChannelResult);
                return notificationChannelResult;
            }

            String mchId = result.get("mch_id");
            // The two-key lookup takes appId first, then mchId.
            PayMchConfig channelConfig = StringUtils.isBlank(appId) ? channelConfigMapper.queryChannelConfigByMchId(mchId)
                    : channelConfigMapper.queryChannelConfigByMchIdAndAppId(appId, mchId);
            if (Objects.isNull(channelConfig)) {
                log.error("根据mchId查询不到商户及配置, mchId={}", mchId);
                failAck(ack, "找不到商户配置");
                ackMap2Str(ack, notificationChannelResult);
                return notificationChannelResult;
            }
            String key;
            // Merchant and service-provider configs both keep the signing key in the key field of
            // their JSON channel config.
            if (PayChannelConfigType.MERCHANT.getType().equals(channelConfig.getType())) {
                //子商户
                key = (String) JSONObject.parseObject(channelConfig.getChannelConfig()).get("key");
            } else {
                //服务商
                key = (String) JSONObject.parseObject(channelConfig.getChannelConfig()).get("key");
            }

            // Only a SUCCESS return_code proceeds. A blank req_info means a signed payment notice;
            // otherwise it is an encrypted refund notice. The helpers' return values are ignored
            // because they write into notificationChannelResult and ack directly.
            if (StringUtils.equals(result.get("return_code"), "SUCCESS")) {
                String req_info = result.get("req_info");
                if (StringUtils.isBlank(req_info)) {
                    orderNotify(notificationChannelResult, result, key, ack);
                } else {
                    refundNotify(notificationChannelResult, result, key, ack);
                }
            } else {
                failAck(ack, "回调异常");
                log.error("回调异常,result={}", result);
            }
        } catch (Exception ex) {
            // Any exception not handled inside a helper ends here as a generic FAIL ack.
            failAck(ack, "回调未知异常");
            log.error("{} 回调未知异常", getChannelCode().getDesc(), ex);
        }

        // Reached after a helper has run, after a non-SUCCESS return_code, or after an exception.
        ackMap2Str(ack, notificationChannelResult);

        return notificationChannelResult;

    }

    /**
     * Serialises the ack map into the XML reply. If conversion throws, the error is only logged
     * and the result keeps whatever ack it already had.
     */
    private void ackMap2Str(
        Map<String, String> ack, NotificationChannelResult notificationChannelResult) {
        try {
            notificationChannelResult.setAck(WXPayUtil.mapToXml(ack));
        } catch (Exception e) {
            log.error("map2xml with error", e);
        }
    }

    /**
     * 通知支付信息.
     * 
     * @param notificationChannelResult
     * @param result
     * @param key
     * @param ack
     * @throws ChannelException
     */
    @SuppressWarnings("unchecked")
    private NotificationChannelResult<OrderCallBackData> orderNotify(
            NotificationChannelResult notificationChannelResult, Map<String, String> result, String key,
            Map<String, String> ack) throws ChannelException {
        // An empty callback object is attached up front, so data is non-null even when validation
        // fails and the method returns early.
        OrderCallBackData orderCallBackResult = OrderCallBackData.builder().build();
        notificationChannelResult.setData(orderCallBackResult);
        try {

            // The received map is checked with HMAC-SHA256 against the config key. A mismatch
            // yields a FAIL ack and no callback data.
            boolean signVerified = WXPayUtil.isSignatureValid(result, key, WXPayConstants.SignType.HMACSHA256);

            if (signVerified) {

                // result_code carries the business outcome; an unsuccessful payment is answered
                // FAIL. Like the other early exits, the null return is ignored by notify.
                if (!StringUtils.equals("SUCCESS", result.get("result_code"))) {
                    log.warn("order callback faild,result={}", result);
                    failAck(ack, "resultCode不等于SUCCESS");
                    return null;
                }
                String orderNum = result.get("out_trade_no");
                if (StringUtils.isBlank(orderNum)) {
                    log.error("订单不存在,result={}", result);
                    failAck(ack, "订单不存在");
                    return null;
                }
                PayOrder order = payOrderMapper.queryByOrderNum(orderNum);
                if (Objects.isNull(order)) {
                    log.error("根据orderNum查询不到订单, orderNum={}", orderNum);
                    failAck(ack, "查询不到订单");
                    return null;
                }
                // Any stored status at or above the PAID value counts as settled. Repeated notices
                // are acknowledged SUCCESS without filling callback data.
                if (order.getStatus() >= OrderStatus.PAID.getValue()) {
                    successAck(ack);
                    log.warn("order have been finished, orderNum={},orderStatus={}, callback={}" ,order.getOrderNum(), order.getStatus(), result);
                    return null;
                }
                // The transition always goes from the stored status to PAID, and transaction_id
                // becomes the channel-side order number.
                orderCallBackResult.setPostOrderStatus(OrderStatus.PAID);
                orderCallBackResult.setPreOrderStatus(OrderStatus.get(order.getStatus()));
                orderCallBackResult.setOrderNum(order.getOrderNum());
                orderCallBackResult.setOutOrderNum(result.get("transaction_id"));
                orderCallBackResult.setOutOrderStatus("SUCCESS");
                // cash_fee is converted with centStrToYuan, and time_end is parsed with the
                // compact yyyyMMddHHmmss pattern.
                orderCallBackResult.setPaidAmount(BigDecimalUtil.centStrToYuan(result.get("cash_fee")));
                orderCallBackResult.setSuccDate(DateUtil.getDate(result.get("time_end"), "yyyyMMddHHmmss"));
                notificationChannelResult.setData(orderCallBackResult);
                // The change flag comes from isStatusChange on the callback data and is returned
                // with the order's app id.
                notificationChannelResult.setChange(orderCallBackResult.isStatusChange());
                notificationChannelResult.setAppId(order.getAppId());
                successAck(ack);
                log.info("order callback success,orderNum={},orderCallBackResult={},notificationChannelResult={}",order.getOrderNum(), orderCallBackResult, notificationChannelResult);
            } else {
                failAck(ack, "验签失败");
                log.error("回调支付验签失败");
            }
        } catch (Exception e) {
            failAck(ack, "回调未知异常");
            log.error("回调支付处理异常", e);
        }

        return notificationChannelResult;

    }

    private void successAck(Map<String, String> ack) {
        ack.put("return_code", "SUCCESS");
        ack.put("return_msg", "OK");
    }

    /**
     * failMsg goes into return_msg, so the channel side sees why the notice was rejected.
     */
    private void failAck(Map<String, String> ack, String failMsg) {
        ack.put("return_code", "FAIL");
        ack.put("return_msg", failMsg);
    }

    /**
     * 通知退款信息.
     * 
     * @param notificationChannelResult
     * @param result
     * @param key
     * @param ack
     * @throws ChannelException
     */
    @SuppressWarnings("unchecked")
    private NotificationChannelResult<RefundCallBackData> refundNotify(
            NotificationChannelResult notificationChannelResult, Map<String, String> result, String key,
            Map<String, String> ack) throws ChannelException {

        // Unlike orderNotify, data is attached only after every lookup succeeds, so early failures
        // leave the result's data as it was.
        RefundCallBackData refundCallBackResult = RefundCallBackData.builder().build();
        try {

            // The refund details are encrypted in req_info and decrypted with the merchant key.
            // The decrypted text is itself an XML document.
            String response = AES256Util.decode(result.get("req_info"), key);
            if (StringUtils.isBlank(response)) {
                log.error("req_info 消息为空,result={}",result);
                failAck(ack, "req_info为空");
                return null;
            }
            Map<String, String> refundResult = WXPayUtil.xmlToMap(response);

            String refundNum = refundResult.get("out_refund_no");
            // The refund is matched again from the decrypted out_refund_no, independently of
            // notify's plaintext lookup.
            PayRefund payRefund = payRefundMapper.queryByRefundNum(refundNum);
            if (Objects.isNull(payRefund)) {
                log.error("退款单不存在, refundNum={}", refundNum);
                failAck(ack, "退款单不存在");
                return null;
            }

            PayOrder order = payOrderMapper.queryByOrderNum(payRefund.getOrderNum());
            if (Objects.isNull(order)) {
                log.error("根据orderNum查询不到订单, orderNum={}", payRefund.getOrderNum());
                failAck(ack, "查询不到订单");
                // This branch serialises the ack itself and returns the result. notify then
                // serialises the same map again.
                ackMap2Str(ack, notificationChannelResult);
                return notificationChannelResult;
            }

            refundCallBackResult.setRefundNum(refundNum);

            refundCallBackResult.setRefundAmount(BigDecimalUtil.centStrToYuan(refundResult.get("refund_fee")));
            // The previous status comes from the stored refund, and the new one is mapped from
            // refund_status below.
            refundCallBackResult.setPreRefundStatus(RefundStatus.get(payRefund.getStatus()));
            // WX_SUCCESS maps to REFUND_SUCCESS, WX_CHANGE to REFUND_FAILED and WX_REFUNDCLOSE to
            // REFUND_CANCELED. Any other value leaves the post status unset, but the notice is
            // still acknowledged SUCCESS.
            switch (WXRefundStatus.getInstance(refundResult.get("refund_status"))) {
            case WX_SUCCESS:
                refundCallBackResult.setPostRefundStatus(RefundStatus.REFUND_SUCCESS);
                break;
            case WX_CHANGE:
                refundCallBackResult.setPostRefundStatus(RefundStatus.REFUND_FAILED);
                break;
            case WX_REFUNDCLOSE:
                refundCallBackResult.setPostRefundStatus(RefundStatus.REFUND_CANCELED);
                break;
            default:
            }
            refundCallBackResult.setOutOrderNum(refundResult.get("transaction_id"));
            // The order number is taken from the decrypted out_trade_no. The app id set below
            // comes from the order found through the stored refund.
            refundCallBackResult.setOrderNum(refundResult.get("out_trade_no"));
            refundCallBackResult.setOutRefundNum(refundResult.get("refund_id"));
            refundCallBackResult.setOutRefundStatus(refundResult.get("refund_status"));
            // success_time is parsed with the dashed yyyy-MM-dd HH:mm:ss pattern, unlike time_end
            // in payment notices.
            String refundSuccessTimeStr = refundResult.get("success_time");
            refundCallBackResult
                .setRefundDate(DateUtil.getDate(refundSuccessTimeStr, "yyyy-MM-dd HH:mm:ss"));
            notificationChannelResult.setData(refundCallBackResult);
            notificationChannelResult.setChange(refundCallBackResult.isStatusChange());
            notificationChannelResult.setAppId(order.getAppId());
            successAck(ack);

        } catch (Exception e) {
            // Every exception here, including decryption and XML parse errors, is answered FAIL
            // with the signature-failure message.
            failAck(ack, "验签失败");
            log.error("验签失败", e);
        }

        return notificationChannelResult;

    }

}
