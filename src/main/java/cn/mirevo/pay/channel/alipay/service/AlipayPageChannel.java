/*
 * Places an Alipay web-page payment order and turns the gateway's reply into an
 * OrderChannelResult. order chooses either the provider config or the plain channel config. The
 * provider config also supplies a sub-merchant id, and an app auth token is then read from the
 * channel config. From the chosen config it builds a client, fills a page-pay model from the
 * command and calls pageExecute. A successful reply returns its body and trade number; a failed
 * reply is converted by AliPayResponseUtil, and thrown exceptions become IllegalCommandException
 * or ChannelException. The client helper, gateway, root prefix and notify helper are inherited
 * from AlipayAbstractChannel.
 */
package cn.mirevo.pay.channel.alipay.service;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.alipay.AlipayAbstractChannel;
import cn.mirevo.pay.channel.alipay.dto.AlipayTradeAppVo;
import cn.mirevo.pay.channel.alipay.utils.AliPayResponseUtil;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayTradePagePayModel;
import com.alipay.api.domain.ExtendParams;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.alipay.api.response.AlipayTradePagePayResponse;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付宝WEB渠道
 */
@Service
public class AlipayPageChannel extends AlipayAbstractChannel {

    private static final Logger log = LoggerFactory.getLogger(AlipayPageChannel.class);

    /**
     * Returns a single-element list, so this channel serves only ALIPAY_PAGE.
     */
    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.ALIPAY_PAGE);
    }

    @Override
    public String getProductCode() {
        // Product code placed in every page-pay model that order builds.
        return "FAST_INSTANT_TRADE_PAY";
    }

    /**
     * 下单
     */
    public OrderChannelResult<Object> order(OrderCommand command)
        throws IllegalCommandException, ChannelException {
        log.info("alipay order with command={}", command);
        // The channel type is set before the call, so both success and error results carry it.
        OrderChannelResult result = new OrderChannelResult();
        result.setChannelType(command.getChannelType());
        // Resolved before the try block, so a failure here escapes without being wrapped in the
        // exceptions below; the description only labels the error logs.
        String channelTypeDesc = PayChannelType.get(command.getChannelType()).getDesc();
        try {
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            // Provider mode applies when the provider config id is present and the provider app
            // config id is positive. The client then uses the provider config, its mchId becomes
            // the sub-merchant id, and appAuthToken comes from the channel config. Otherwise only
            // the channel config is used and both values stay empty, which skips the two optional
            // blocks below.
            if (!Objects.isNull(command.getProviderMchConfigId()) && command.getProviderMchAppConfigId() > 0) {
                configStr = command.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(command.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(command.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            } else {
                configStr = command.getChannelConfig();
            }
            // A client is built on every call from the chosen config string, the gateway and the
            // certificate root prefix.
            AlipayClient alipayClient = this.alipayClientUtil.payConfig2AlipayClient(this.gateway, configStr,
                    this.rootPrefix);
            AlipayTradePagePayRequest alipayRequest = new AlipayTradePagePayRequest();

            // The notify URL is derived from the channel type's service code.
            alipayRequest.setNotifyUrl(notifyUrlUtils.getNotifyUrlForChannel(PayChannelType.get(command.getChannelType()).getServiceCode()));
            // A missing return_url key leaves the return URL null. A non-String value fails the
            // cast and is reported as a ChannelException by the last catch.
            String returnUrl = (String) command.getExtraParams().get("return_url");
            alipayRequest.setReturnUrl(returnUrl);
            AlipayTradePagePayModel pagePayModel = new AlipayTradePagePayModel();
            pagePayModel.setOutTradeNo(command.getOrderNum());
            pagePayModel.setProductCode(this.getProductCode());
            // toPlainString avoids scientific notation, e.g. an amount held as 1E+2 is sent as
            // "100".
            pagePayModel.setTotalAmount(command.getTotalAmount().toPlainString());
            pagePayModel.setSubject(command.getSubject());
            // Minutes become Alipay's relative timeout, e.g. timeoutMinute 30 gives "30m".
            pagePayModel.setTimeoutExpress(command.getTimeoutMinute() + "m");
            pagePayModel.setQrPayMode("2");
            // 门店二级服务商
            if (StringUtils.isNotBlank(providerId)) {
                // 扫码自定义参数
                ExtendParams extendParams = new ExtendParams();
                extendParams.setSysServiceProviderId(providerId);
                pagePayModel.setExtendParams(extendParams);
            }

            alipayRequest.setBizModel(pagePayModel);
            // 代调用APP_AUTH_TOKEN
            if (StringUtils.isNotBlank(appAuthToken)) {
                alipayRequest.putOtherTextParam("app_auth_token", appAuthToken);
            }
            AlipayTradePagePayResponse alipayResponse =
                    alipayClient.pageExecute(alipayRequest);
            // 只记录业务参数，避免 app_auth_token 进入日志
            log.info("alipay order with request={},response={}", JSON.toJSONString(pagePayModel), JSON.toJSONString(alipayResponse));
            // On success the data wraps the body returned by pageExecute, and the out order number
            // is Alipay's trade number.
            if (alipayResponse.isSuccess()) {
                result.setData(new AlipayTradeAppVo(alipayResponse.getBody()));
                result.setSuccess(true);
                result.setOutOrderNum(alipayResponse.getTradeNo());
            } else {
                AliPayResponseUtil.buildBaseChannelErrorResult(result, alipayResponse);
            }
            return result;
        } catch (IllegalArgumentException | IllegalStateException e) {
            log.error("{} 支付参数异常", channelTypeDesc, e);
            throw new IllegalCommandException(e.getMessage(), e);
        } catch (AlipayApiException e) {
            log.error("{} 支付接口异常", channelTypeDesc, e);
            throw new ChannelException(e.getMessage(), e);
        } catch (Exception e) {
            log.error("{} 支付服务异常", channelTypeDesc, e);
            throw new ChannelException(e.getMessage(), e);
        }
    }
}
