/*
 * Static argument checks for WeChat order, order-query, refund, refund-query and cancel commands,
 * each built from Guava Preconditions.checkArgument. The checks run in order, and the first one
 * that fails throws IllegalArgumentException with its message, so later fields are not examined.
 * Required strings use isNotBlank, which rejects null, empty and whitespace-only values. Money
 * amounts must be non-null and strictly above zero.
 */
package cn.mirevo.pay.channel.wechat.util;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryCommand;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class RequestValidator {

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private RequestValidator() {
        throw new UnsupportedOperationException();
    }

    /**
     * 业务类型、渠道类型和extraline进行校验
     *
     * @param channelType PayChannelType
     * @param payOrderCommand
     */
    public static void orderValidator(Integer channelType, OrderCommand payOrderCommand) {
        // This null check is on the command's own channelType, but the branch below is chosen by
        // the channelType argument, which must itself be non-null or equals throws
        // NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(payOrderCommand.getChannelType()),
                "channelType must not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(payOrderCommand.getChannelConfig()),
                "channelConfig must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payOrderCommand.getAppId()),
                "appId must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payOrderCommand.getOrderNum()),
                "orderNum must not be blank");
        // BigDecimal.ZERO.compareTo(x) < 0 holds only when x > 0, so 0.01 passes while -1 fails;
        // compareTo ignores scale, so 0 and 0.00 are both rejected.
        Preconditions.checkArgument(
                Objects.nonNull(payOrderCommand.getTotalAmount())
                && BigDecimal.ZERO.compareTo(payOrderCommand.getTotalAmount()) < 0,
                "totalAmount is illegal");
        // Only the five WeChat types below add extraParams requirements, and any other channelType
        // passes after the common checks. Each extra value is cast to String, so a value of
        // another type throws ClassCastException, and isNotEmpty lets a whitespace-only value
        // through.
        if (channelType.equals(PayChannelType.WEIXIN_NATIVE.getValue())) {
            // Native (scan-to-pay) payment needs productId.
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("productId")),
                    "扫码支付，productId 非空");
        } else if (channelType.equals(PayChannelType.WEIXIN_APP.getValue())) {
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("spbillCreateIp")),
                    "APP支付，spbillCreateIp 非空");
        } else if (channelType.equals(PayChannelType.WEIXIN_H5.getValue())) {
            // H5 needs both spbillCreateIp and sceneInfo; when the first is missing, the exception
            // is thrown before sceneInfo is looked at.
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("spbillCreateIp")),
                    "H5支付，spbillCreateIp 非空");
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("sceneInfo")),
                    "H5支付，sceneInfo 非空");
        } else if (channelType.equals(PayChannelType.WEIXIN_JSAPI.getValue())) {
            // JSAPI and mini-program payments, in this branch and the next, both require openid.
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("openid")),
                    "公众号支付，openid 非空");
        } else if (channelType.equals(PayChannelType.WEIXIN_WEAPPLET.getValue())) {
            Preconditions.checkArgument(
                    Objects.nonNull(payOrderCommand.getExtraParams())
                            && StringUtils.isNotEmpty((String) payOrderCommand.getExtraParams().get("openid")),
                    "小程序支付，openid 非空");
        }
    }

    /**
     * Unlike orderValidator, this method checks the channelType argument itself for null.
     */
    public static void orderQueryValidator(Integer channelType, OrderQueryCommand payQueryOrderCommand) {
        Preconditions.checkArgument(Objects.nonNull(channelType),
                "channelType must not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(payQueryOrderCommand.getChannelConfig()),
                "channelConfig must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payQueryOrderCommand.getAppId()),
                "appId must not be blank");
        // At least one of the two numbers must be non-blank: orderNum "" with outOrderNum "X1"
        // passes, while both null or blank fails.
        Preconditions.checkArgument(!StringUtils.isAllBlank(payQueryOrderCommand.getOrderNum(), payQueryOrderCommand.getOutOrderNum()),
                "orderNum,outOrderNum can not be blank at same time");
    }

    /**
     * Besides the order fields, a refund requires requestId, refundNum and refundReason, and
     * totalAmount and refundAmount must each be strictly positive.
     */
    public static void refundValidator(Integer channelType, RefundCommand payRefundCommand) {
        Preconditions.checkArgument(Objects.nonNull(channelType),
                "channelType must not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getChannelConfig()),
                "channelConfig must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getRequestId()),
                "requestId must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getAppId()),
                "appId must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getOrderNum()),
                "orderNum must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getRefundNum()),
                "refundNum must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payRefundCommand.getRefundReason()),
                "refundReason must not be blank");
        Preconditions.checkArgument(
                Objects.nonNull(payRefundCommand.getTotalAmount())
                        && BigDecimal.ZERO.compareTo(payRefundCommand.getTotalAmount()) < 0,
                "totalAmount is illegal");
        Preconditions.checkArgument(
                Objects.nonNull(payRefundCommand.getRefundAmount())
                        && BigDecimal.ZERO.compareTo(payRefundCommand.getRefundAmount()) < 0,
                "refundAmount is illegal");
    }

    public static void refundQueryValidator(Integer channelType, RefundQueryCommand payQueryRefundCommand) {
        Preconditions.checkArgument(Objects.nonNull(channelType),
                "channelType must not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(payQueryRefundCommand.getChannelConfig()),
                "channelConfig must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payQueryRefundCommand.getAppId()),
                "appId must not be blank");
        // Any one of the four identifiers is enough; the check fails only when all four are null,
        // empty or whitespace.
        Preconditions.checkArgument(!StringUtils.isAllBlank(
                payQueryRefundCommand.getOutRefundNum(),
                payQueryRefundCommand.getRefundNum(),
                payQueryRefundCommand.getOutOrderNum(),
                payQueryRefundCommand.getOrderNum()), "outRefundNum,outOrderNum,refundNum,orderNum can not be blank at same time");
    }

    /**
     * A cancel needs only channelType, channelConfig and orderNum.
     */
    public static void cancelValidator(Integer channelType, OrderCancelCommand payCancelCommand) {
        Preconditions.checkArgument(Objects.nonNull(channelType),
                "channelType must not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(payCancelCommand.getChannelConfig()),
                "channelConfig must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(payCancelCommand.getOrderNum()),
                "orderNum must not be blank");
    }

}
