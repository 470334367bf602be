/*
 * Maps the payment system's order-query, close, refund and refund-query commands onto Alipay trade
 * API calls and turns the replies into channel result objects; order creation and the product code
 * are left to subclasses. Every operation first chooses a configuration: the legacy channel
 * config, or the provider config plus an app auth token taken from the channel config. It then
 * asks AlipayClientUtil for a client built from the gateway, that config and the certificate
 * prefix. It fills a request model from the command and executes it in certificate mode. Failed
 * gateway replies are handed to AliPayResponseUtil. Exceptions are turned into
 * IllegalCommandException or ChannelException.
 */
package cn.mirevo.pay.channel.alipay;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.channel.alipay.enums.AliTradeStatus;
import cn.mirevo.pay.channel.alipay.utils.AliPayResponseUtil;
import cn.mirevo.pay.channel.alipay.utils.AlipayClientUtil;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;
import cn.mirevo.pay.order.OrderCancelChannelResult;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryChannelResult;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundChannelResult;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryChannelResult;
import cn.mirevo.pay.refund.RefundQueryCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayTradeCloseModel;
import com.alipay.api.domain.AlipayTradeFastpayRefundQueryModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.domain.AlipayTradeRefundModel;
import com.alipay.api.request.AlipayTradeCloseRequest;
import com.alipay.api.request.AlipayTradeFastpayRefundQueryRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradeCloseResponse;
import com.alipay.api.response.AlipayTradeFastpayRefundQueryResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 支付宝渠道
 */
public abstract class AlipayAbstractChannel extends AlipayTradeBaseRouter {

    private static final Logger log = LoggerFactory.getLogger(AlipayAbstractChannel.class);

    /**
     * 企业证书相关路径
     */
    @Value("${pay.certRootPrefix:cert}")
    protected String rootPrefix;

    /**
     * 支付宝client构建工具
     */
    @Autowired
    protected AlipayClientUtil alipayClientUtil;

    /**
     * 获取对应的productCode
     *
     * @return productCode
     */
    public abstract String getProductCode();

    /**
     * 校验订单参数
     *
     * @param command command
     */
    @Override
    protected void validateOrderCommand(OrderCommand command) {
        // 校验subject
        Preconditions.checkArgument(
            StringUtils.isNotBlank(command.getSubject()) && StringUtils
                .containsNone(command.getSubject(), new char[]{'/', '=', '$', '!', '@', '#', '%', '^', '*'})
                && StringUtils.length(command.getSubject()) <= 256, "支付宝渠道subject"
                + "要求不能含有特殊字符,并且最大长度不超过256");
    }

    /**
     * Looks up one trade by our order number and Alipay's trade number and reports its amount,
     * status, pay date and buyer details. The channel description is resolved before the try
     * block, so a failure in PayChannelType.get escapes without being wrapped.
     */
    @Override
    public OrderQueryChannelResult<Object> queryOrder(OrderQueryCommand payQueryOrderCommand)
        throws IllegalCommandException, ChannelException {
        // 支付结果
        OrderQueryChannelResult result = new OrderQueryChannelResult();
        result.setChannelType(payQueryOrderCommand.getChannelType());
        String channelTypeDesc = PayChannelType.get(payQueryOrderCommand.getChannelType()).getDesc();
        try {
            // 获取支付宝client
            // 判断是否新的通道
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            // A providerMchConfigId of null or 0 selects the legacy path, where the channel config
            // alone builds the client. Any other id, e.g. 12, builds the client from the provider
            // config and reads appAuthToken from the channel config, so both JSON strings must
            // then parse.
            if(Objects.isNull(payQueryOrderCommand.getProviderMchConfigId())||payQueryOrderCommand.getProviderMchConfigId()==0L){
                // 旧的通道
                configStr = payQueryOrderCommand.getChannelConfig();
            }else{
                // 新的通道
                configStr = payQueryOrderCommand.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(payQueryOrderCommand.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(payQueryOrderCommand.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            }
            // The gateway and rootPrefix are the same for every call; only configStr changes
            // between the legacy and provider paths.
            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(gateway, configStr,rootPrefix);

            AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
            AlipayTradeQueryModel tradeQueryModel = new AlipayTradeQueryModel();
            // outTradeNo carries our own order number and tradeNo carries Alipay's trade number,
            // the command's outOrderNum.
            tradeQueryModel.setOutTradeNo(payQueryOrderCommand.getOrderNum());
            tradeQueryModel.setTradeNo(payQueryOrderCommand.getOutOrderNum());
            request.setBizModel(tradeQueryModel);
            // The token is attached only when non-blank, so on the legacy path, where it stays "",
            // the request goes out under the client's own app.
            if(StringUtils.isNotBlank(appAuthToken)){
                request.putOtherTextParam("app_auth_token", appAuthToken);
            }
            // certificateExecute signs the request with the public-key certificates that the
            // client was built with.
            AlipayTradeQueryResponse alipayResponse = alipayClient.certificateExecute(request);

            log.info("queryOrder request={}, response={}", JSON.toJSONString(tradeQueryModel), alipayResponse.getBody());

            // isSuccess covers only the gateway call; whether the buyer actually paid is decided
            // from the trade status below.
            if (alipayResponse.isSuccess()) {
                result.setSuccess(true);
                result.setOutOrderNum(alipayResponse.getTradeNo());
                // A malformed amount string raises NumberFormatException, which is an
                // IllegalArgumentException and so ends up as IllegalCommandException.
                result.setTotalAmount(new BigDecimal(alipayResponse.getTotalAmount()));

                result.setThirdPartCode(alipayResponse.getTradeStatus());
                result.setThirdPartMsg(alipayResponse.getMsg());
                result.setSuccessDate(alipayResponse.getSendPayDate());

                Date sendPayDate = alipayResponse.getSendPayDate();
                // The pay date is passed on because a closed trade counts as paid when it has one.
                result.setOrderStatus(getOrderStatus(alipayResponse, sendPayDate));
                Map<String, String> map = Maps.newHashMap();
                //买家支付宝账号
                map.put("buyerLogonId", alipayResponse.getBuyerLogonId());
                // 买家实付金额(单位元)
                map.put("buyerPayAmount", alipayResponse.getBuyerPayAmount());
                //买家支付宝用户号
                map.put("buyerUserId", alipayResponse.getBuyerUserId());
                //买家用户名称
                map.put("buyerUserName", alipayResponse.getBuyerUserName());
                //买家用户类型
                map.put("buyerUserType", alipayResponse.getBuyerUserType());
                result.setData(map);
            } else {
                // A reply with code 40004 and sub code ACQ.TRADE_NOT_EXIST marks the order CLOSED,
                // so an order Alipay never recorded is treated as closed rather than left unpaid;
                // any other failure leaves the order status unset.
                if (alipayResponse.getCode().equals("40004") && alipayResponse.getSubCode()
                    .equals("ACQ.TRADE_NOT_EXIST")) {
                    result.setOrderStatus(OrderStatus.CLOSED);
                }

                AliPayResponseUtil.buildBaseChannelErrorResult(result, alipayResponse);

            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // IllegalArgumentException and IllegalStateException, including Preconditions failures
            // and unknown trade status names, become IllegalCommandException. SDK errors and every
            // other exception, such as a NullPointerException from a missing field, become
            // ChannelException.
            log.error("{} 订单查询参数异常", channelTypeDesc, ex);
            throw new IllegalCommandException(ex.getMessage(), ex);
        } catch (AlipayApiException ex) {
            log.error("{} 订单查询接口查询异常", channelTypeDesc, ex);
            throw new ChannelException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("{} 订单查询接口未知异常", channelTypeDesc, ex);
            throw new ChannelException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * 获取订单状态
     *  @param alipayResponse alipayResponse
     * @param sendPayDate    付款时间
     * @return OrderStatus
     */
    private OrderStatus getOrderStatus(AlipayTradeQueryResponse alipayResponse, Date sendPayDate) {
        OrderStatus orderStatus;
        switch (AliTradeStatus.valueOf(alipayResponse.getTradeStatus())) {
            case WAIT_BUYER_PAY:
                orderStatus = OrderStatus.UNPAID;
                break;
            case TRADE_FINISHED:
            case TRADE_SUCCESS:
                orderStatus = OrderStatus.PAID;
                break;
            case TRADE_CLOSED:
                // A trade that was closed after a pay date was recorded still counts as PAID; a
                // trade closed with no pay date counts as CLOSED.
                if (Objects.nonNull(sendPayDate)) {
                    orderStatus = OrderStatus.PAID;
                } else {
                    orderStatus = OrderStatus.CLOSED;
                }
                break;
            // Any other AliTradeStatus constant is treated as UNPAID.
            default:
                orderStatus = OrderStatus.UNPAID;
                break;
        }
        return orderStatus;
    }

    /**
     * Closes an unpaid trade through the trade close API. On a successful reply, nothing beyond
     * the channel type is set on the result here.
     */
    @Override
    public OrderCancelChannelResult cancel(OrderCancelCommand orderCancelCommand)
        throws IllegalCommandException, ChannelException {
        log.info("orderCancelCommand:{}",orderCancelCommand);
        // 关闭结果
        OrderCancelChannelResult result = new OrderCancelChannelResult();
        result.setChannelType(orderCancelCommand.getChannelType());

        final String channelTypeDesc = PayChannelType.get(orderCancelCommand.getChannelType()).getDesc();
        try {
            // 获取支付宝client
            // 判断是否新的通道
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            if(Objects.isNull(orderCancelCommand.getProviderMchConfigId())||orderCancelCommand.getProviderMchConfigId()==0L){
                // 旧的通道
                configStr = orderCancelCommand.getChannelConfig();
            }else{
                // 新的通道
                configStr = orderCancelCommand.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(orderCancelCommand.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(orderCancelCommand.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            }
            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(gateway, configStr,rootPrefix);

            AlipayTradeCloseRequest closeRequest = new AlipayTradeCloseRequest();
            // The notify URL is derived from the channel type's service code, so close
            // notifications reach the handler for this channel.
            closeRequest.setNotifyUrl(notifyUrlUtils
                    .getNotifyUrlForChannel(PayChannelType.get(orderCancelCommand.getChannelType()).getServiceCode()));
            AlipayTradeCloseModel closeModel = new AlipayTradeCloseModel();
            closeModel.setOutTradeNo(orderCancelCommand.getOrderNum());
            closeModel.setTradeNo(orderCancelCommand.getOutOrderNum());
            closeRequest.setBizModel(closeModel);

            if(StringUtils.isNotBlank(appAuthToken)){
                closeRequest.putOtherTextParam("app_auth_token", appAuthToken);
            }

            AlipayTradeCloseResponse closeResponse = alipayClient
                    .certificateExecute(closeRequest);
            log.info("cancel request={}, response={}", JSON.toJSONString(closeModel), closeResponse.getBody());
            // Only a failed reply changes the result; it is filled in by the shared error helper.
            if (!closeResponse.isSuccess()) {
                AliPayResponseUtil.buildBaseChannelErrorResult(result, closeResponse);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("{} 关闭参数异常", channelTypeDesc);
            throw new IllegalCommandException(ex.getMessage(), ex);
        } catch (AlipayApiException ex) {
            log.error("{} 关闭接口查询异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("{} 关闭接口未知异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Requests a refund of refundAmount against one trade. The refund number from the command is
     * sent as out_request_no and identifies this refund request to Alipay.
     */
    @Override
    public RefundChannelResult<Object> refund(RefundCommand refundCommand)
        throws IllegalCommandException, ChannelException {
        // 退款结果
        RefundChannelResult result = new RefundChannelResult();
        result.setChannelType(refundCommand.getChannelType());

        String channelTypeDesc = PayChannelType.get(refundCommand.getChannelType()).getDesc();
        try {
            // 获取支付宝client
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";

            // 判断是否新的通道
            if(Objects.isNull(refundCommand.getProviderMchConfigId())||refundCommand.getProviderMchConfigId()==0L){
                // 旧的通道
                configStr = refundCommand.getChannelConfig();
            }else{
                // 新的通道
                configStr = refundCommand.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(refundCommand.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(refundCommand.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            }
            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(gateway, configStr,rootPrefix);

            AlipayTradeRefundRequest refundRequest = new AlipayTradeRefundRequest();
            AlipayTradeRefundModel refundModel = new AlipayTradeRefundModel();
            refundModel.setOutTradeNo(refundCommand.getOrderNum());
            refundModel.setTradeNo(refundCommand.getOutOrderNum());
            refundModel.setOutRequestNo(refundCommand.getRefundNum());
            // toPlainString keeps the amount out of exponent notation, so a BigDecimal of 1E+1 is
            // sent as "10". A null refund amount throws NullPointerException and ends up as
            // ChannelException.
            refundModel.setRefundAmount(refundCommand.getRefundAmount().toPlainString());
            refundModel.setRefundReason(refundCommand.getRefundReason());
            // TODO 若是要实现部分退款，每次退款指定一个不相同的退款编号（out_request_no）
            refundRequest.setBizModel(refundModel);

            if(StringUtils.isNotBlank(appAuthToken)){
                refundRequest.putOtherTextParam("app_auth_token", appAuthToken);
            }
            AlipayTradeRefundResponse refundResponse = alipayClient
                .certificateExecute(refundRequest);

            log.info("refund request={}, response={}", JSON.toJSONString(refundModel), refundResponse.getBody());

            // 支付宝网关支付成功并不一定代表业务支付成功
            if (refundResponse.isSuccess()) {
                result.setSuccess(true);
                // The refund number is echoed from the command because the refund reply is read
                // only for the trade numbers and the fee.
                result.setRefundNum(refundCommand.getRefundNum());
                result.setOrderNum(refundResponse.getOutTradeNo());
                result.setOutOrderNum(refundResponse.getTradeNo());
                // 本次退款金额
                result.setRefundAmount(new BigDecimal(refundResponse.getRefundFee()));

                // 退款资金变化 ,Y" : 网关账号资金变化  ,“N”：买家账号资金变化
                if (!StringUtils.equals(refundResponse.getFundChange(), "Y")) {
                    // A fund change other than "Y" is only logged; the result stays successful and
                    // keeps the refunded amount.
                    log.error("{} 退款资金变化是 {} ,钱未从支付宝账号上退款",
                        refundCommand.getChannelType(), refundResponse.getFundChange());
                }

            } else {
                AliPayResponseUtil.buildBaseChannelErrorResult(result, refundResponse);
            }

        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("{} 退款参数异常", channelTypeDesc);
            throw new IllegalCommandException(ex.getMessage(), ex);
        } catch (AlipayApiException ex) {
            log.error("{} 退款接口查询异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("{} 退款接口未知异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Requires a non-blank channel config, order number, Alipay trade number and refund number;
     * any blank value throws IllegalArgumentException with the matching message.
     */
    @Override
    protected void validateQueryRefundCommand(RefundQueryCommand command) {
        Preconditions.checkArgument(StringUtils.isNotBlank(command.getChannelConfig()), "channelConfig不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(command.getOrderNum()), "orderNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(command.getOutOrderNum()), "outOrderNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(command.getRefundNum()), "refundNum不能为空");
    }

    @Override
    public RefundQueryChannelResult<Object> queryRefund(RefundQueryCommand queryRefundCommand)
        throws IllegalCommandException, ChannelException {
        // Validation runs before the try block, so its IllegalArgumentException reaches the caller
        // as is instead of being wrapped in IllegalCommandException.
        validateQueryRefundCommand(queryRefundCommand);

        // 查询退款结果
        RefundQueryChannelResult result = new RefundQueryChannelResult();
        result.setChannelType(queryRefundCommand.getChannelType());
        String channelTypeDesc = PayChannelType.get(queryRefundCommand.getChannelType()).getDesc();
        try {
            // 获取支付宝client
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            // 判断是否新的通道
            if(Objects.isNull(queryRefundCommand.getProviderMchConfigId())||queryRefundCommand.getProviderMchConfigId()==0L){
                // 旧的通道
                configStr = queryRefundCommand.getChannelConfig();
            }else{
                // 新的通道
                configStr = queryRefundCommand.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(queryRefundCommand.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(queryRefundCommand.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            }

            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(gateway, configStr,rootPrefix);

            AlipayTradeFastpayRefundQueryRequest request = new AlipayTradeFastpayRefundQueryRequest();
            AlipayTradeFastpayRefundQueryModel refundQueryModel = new AlipayTradeFastpayRefundQueryModel();
            refundQueryModel.setOutTradeNo(queryRefundCommand.getOrderNum());
            refundQueryModel.setTradeNo(queryRefundCommand.getOutOrderNum());
            refundQueryModel.setOutRequestNo(queryRefundCommand.getRefundNum());
            // Asking for gmt_refund_pay makes the reply include the refund time, which is later
            // copied into refundDate.
            refundQueryModel.setQueryOptions(Lists.newArrayList("gmt_refund_pay"));
            request.setBizModel(refundQueryModel);
            if(StringUtils.isNotBlank(appAuthToken)){
                request.putOtherTextParam("app_auth_token", appAuthToken);
            }
            AlipayTradeFastpayRefundQueryResponse alipayResponse = alipayClient
                    .certificateExecute(request);
            log.info("queryRefund request={}, response={}", JSON.toJSONString(refundQueryModel), alipayResponse.getBody());

            if (alipayResponse.isSuccess()) {
                result.setSuccess(true);
                String outTradeNo = alipayResponse.getOutTradeNo();
                String outRequestNo = alipayResponse.getOutRequestNo();
                String tradeNo = alipayResponse.getTradeNo();
                String refundAmount = alipayResponse.getRefundAmount();
                // A successful reply in which any of the four fields is blank, for example an
                // empty out_request_no, is reported as REFUND_FAILED with no amounts or numbers
                // copied over.
                if (StringUtils.isAnyBlank(outTradeNo, outRequestNo, tradeNo, refundAmount)) {
                    result.setRefundStatus(RefundStatus.REFUND_FAILED);
                } else {
                    result.setRefundNum(outRequestNo);
                    result.setOrderNum(outTradeNo);
                    result.setOutOrderNum(tradeNo);
                    result.setRefundAmount(new BigDecimal(refundAmount));

                    // 应该不用处理部分退款的情况
                    result.setRefundReason(alipayResponse.getRefundReason());
                    // Every successful reply with all four fields present is treated as a
                    // completed refund; Alipay's own refund status is kept only in
                    // thirdPartStatus.
                    result.setRefundStatus(RefundStatus.REFUND_SUCCESS);

                    result.setThirdPartCode(alipayResponse.getCode());
                    result.setThirdPartStatus(alipayResponse.getRefundStatus());
                    result.setThirdPartMsg(alipayResponse.getMsg());
                    result.setRefundDate(alipayResponse.getGmtRefundPay());
                    // The outside refund number is set to Alipay's trade number, the same value as
                    // outOrderNum.
                    result.setOutRefundNum(tradeNo);
                }
            } else {
                AliPayResponseUtil.buildBaseChannelErrorResult(result, alipayResponse);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("{} 退款查询参数异常", channelTypeDesc);
            throw new IllegalCommandException(ex.getMessage(), ex);
        } catch (AlipayApiException ex) {
            log.error("{} 退款查询接口查询异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("{} 退款查询接口未知异常", channelTypeDesc);
            throw new ChannelException(ex.getMessage(), ex);
        }
        return result;
    }
}
