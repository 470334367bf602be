/*
 * Creates Alipay app-payment orders: it builds an AlipayTradeAppPayRequest from an OrderCommand,
 * executes it with a certificate-based client, and wraps the response body in an AlipayTradeAppVo
 * for the caller. The gateway, rootPrefix, client factory and notify helper come from
 * AlipayAbstractChannel. When the command has provider config ids, the client is built from the
 * provider config instead, and the request carries the provider id and the merchant's app auth
 * token. Failed responses are copied into the result by AliPayResponseUtil, and exceptions are
 * rethrown as command or channel exceptions.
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
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.domain.ExtendParams;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付宝APP支付方式实现
 */
@Service
public class AlipayAppChannel extends AlipayAbstractChannel {

    private static final Logger log = LoggerFactory.getLogger(AlipayAppChannel.class);

    @Override
    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.ALIPAY_APP);
    }

    @Override
    public String getProductCode() {
        return "QUICK_MSECURITY_PAY";
    }

    @Override
    public OrderChannelResult<Object> order(OrderCommand command) throws IllegalCommandException, ChannelException {
        log.info("alipay order with command={}", command);
        OrderChannelResult<Object> result = new OrderChannelResult<>();
        result.setChannelType(command.getChannelType());
        // Computed before the try block so that all three catch blocks can name the channel in
        // their logs.
        String channelTypeDesc = PayChannelType.get(command.getChannelType()).getDesc();
        try {
            // These default to empty strings, and empty values skip the extend params and the
            // app_auth_token below.
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            // Provider mode needs both a non-null provider merchant config id and a provider app
            // config id above zero. Otherwise the merchant's own channel config is used.
            if (!Objects.isNull(command.getProviderMchConfigId()) && command.getProviderMchAppConfigId() > 0) {
                configStr = command.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(command.getProviderConfig());
                // The provider's mchId is sent later as sys_service_provider_id, and the token
                // comes from the merchant's channel config, not from the provider's.
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(command.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            } else {
                configStr = command.getChannelConfig();
            }
            AlipayClient alipayClient =
                alipayClientUtil.payConfig2AlipayClient(gateway, configStr, rootPrefix);
            AlipayTradeAppPayRequest alipayRequest = new AlipayTradeAppPayRequest();
            alipayRequest.setNotifyUrl(notifyUrlUtils
                .getNotifyUrlForChannel(PayChannelType.get(command.getChannelType()).getServiceCode()));
            AlipayTradeAppPayModel appPayModel = new AlipayTradeAppPayModel();
            appPayModel.setOutTradeNo(command.getOrderNum());
            // toPlainString avoids exponent notation, so a scaled value such as 1E+2 is sent as
            // "100".
            appPayModel.setTotalAmount(command.getTotalAmount().toPlainString());
            appPayModel.setSubject(command.getSubject());
            appPayModel.setBody(command.getSubject());
            // A timeout of 30 is sent as "30m".
            appPayModel.setTimeoutExpress(command.getTimeoutMinute() + "m");
            if (StringUtils.isNotBlank(providerId)) {
                ExtendParams extendParams = new ExtendParams();
                extendParams.setSysServiceProviderId(providerId);
                appPayModel.setExtendParams(extendParams);
            }
            alipayRequest.setBizModel(appPayModel);
            if (StringUtils.isNotBlank(appAuthToken)) {
                alipayRequest.putOtherTextParam("app_auth_token", appAuthToken);
            }
            AlipayTradeAppPayResponse alipayResponse = alipayClient.certificateExecute(alipayRequest);
            log.info("alipay order with request={},response={}", JSON.toJSONString(appPayModel),
                alipayResponse.getBody());
            if (alipayResponse.isSuccess()) {
                result.setSuccess(true);
                // On success, the response body is handed back inside AlipayTradeAppVo, and
                // Alipay's trade number becomes the external order number.
                result.setData(new AlipayTradeAppVo(alipayResponse.getBody()));
                result.setOutOrderNum(alipayResponse.getTradeNo());
            } else {
                AliPayResponseUtil.buildBaseChannelErrorResult(result, alipayResponse);
            }
            return result;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("{} 支付参数异常", channelTypeDesc, ex);
            throw new IllegalCommandException(ex.getMessage(), ex);
        } catch (AlipayApiException ex) {
            log.error("{} 支付接口异常", channelTypeDesc, ex);
            throw new ChannelException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("{} 支付服务异常", channelTypeDesc, ex);
            throw new ChannelException(ex.getMessage(), ex);
        }
    }

}
