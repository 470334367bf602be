/*
 * Creates an Alipay precreate (scan-to-pay) order and returns the QR code Alipay issues for it.
 * order uses the provider config with a sub-merchant id and delegated app token when provider ids
 * are set, and the plain channel config otherwise. It builds a precreate model from the command
 * and calls certificateExecute. On success the QR code goes into both the jump URL and the result
 * data; failed replies go through AliPayResponseUtil. Thrown exceptions become
 * IllegalCommandException or ChannelException.
 */
package cn.mirevo.pay.channel.alipay.service;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.alipay.AlipayAbstractChannel;
import cn.mirevo.pay.channel.alipay.dto.AlipayTradePrecreateVo;
import cn.mirevo.pay.channel.alipay.utils.AliPayResponseUtil;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.domain.ExtendParams;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付宝预下单渠道
 */
@Service
public class AlipayPrecreateChannel extends AlipayAbstractChannel {

    private static final Logger log = LoggerFactory.getLogger(AlipayPrecreateChannel.class);


    /**
     * Returns a single-element list, so this channel serves only ALIPAY_PRE_CREATE.
     */
    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.ALIPAY_PRE_CREATE);
    }

    /**
     * 渠道产品编码是可选的，预下单不传此参数
     */
    @Override
    public String getProductCode() {
        return null;
    }

    /**
     * 下单
     */
    public OrderChannelResult<Object> order(OrderCommand command)
        throws IllegalCommandException, ChannelException {
        log.info("alipay order with command={}", command);
        // The channel type is set before the call, so success and error results both carry it.
        OrderChannelResult result = new OrderChannelResult();
        result.setChannelType(command.getChannelType());
        // Resolved outside the try block, so a failure here is not converted into the exceptions
        // below; the description only labels error logs.
        String channelTypeDesc = PayChannelType.get(command.getChannelType()).getDesc();
        try {
            String configStr = "";
            String providerId = "";
            String appAuthToken = "";
            // Provider mode requires a present provider config id and a positive provider app
            // config id; mchId then becomes the sub-merchant id and appAuthToken comes from the
            // channel config. Otherwise both stay empty and the optional blocks below are skipped.
            if (!Objects.isNull(command.getProviderMchConfigId()) && command.getProviderMchAppConfigId() > 0) {
                configStr = command.getProviderConfig();
                JSONObject providerConfigJson = JSONObject.parseObject(command.getProviderConfig());
                providerId = providerConfigJson.getString("mchId");
                JSONObject channelConfigJson = JSONObject.parseObject(command.getChannelConfig());
                appAuthToken = channelConfigJson.getString("appAuthToken");
            } else {
                configStr = command.getChannelConfig();
            }
            // A fresh client is built per call from the chosen config, the gateway and the
            // certificate root prefix.
            AlipayClient alipayClient = this.alipayClientUtil.payConfig2AlipayClient(this.gateway, configStr,
                    this.rootPrefix);
            AlipayTradePrecreateRequest alipayRequest = new AlipayTradePrecreateRequest();

            // The notify URL is derived from the channel type's service code.
            alipayRequest.setNotifyUrl(notifyUrlUtils.getNotifyUrlForChannel(PayChannelType.get(command.getChannelType()).getServiceCode()));
            AlipayTradePrecreateModel precreateModel = new AlipayTradePrecreateModel();
            precreateModel.setOutTradeNo(command.getOrderNum());
            // toPlainString keeps the amount out of scientific notation, e.g. 1E+2 is sent as
            // "100".
            precreateModel.setTotalAmount(command.getTotalAmount().toPlainString());
            precreateModel.setSubject(command.getSubject());
            // QR code lifetime is fixed at ten minutes regardless of the command. For example,
            // timeoutMinute 30 sends a "30m" order timeout alongside a "10m" QR timeout.
            precreateModel.setQrCodeTimeoutExpress("10m");
            precreateModel.setTimeoutExpress(command.getTimeoutMinute() + "m");

            // 门店二级服务商
            if (StringUtils.isNotBlank(providerId)) {
                // 扫码自定义参数
                ExtendParams extendParams = new ExtendParams();
                extendParams.setSysServiceProviderId(providerId);
                precreateModel.setExtendParams(extendParams);
            }

            alipayRequest.setBizModel(precreateModel);
            // 代调用APP_AUTH_TOKEN
            if (StringUtils.isNotBlank(appAuthToken)) {
                alipayRequest.putOtherTextParam("app_auth_token", appAuthToken);
            }
            // This is a direct certificate-mode call, and its result comes back in the response
            // fields rather than as a page body.
            AlipayTradePrecreateResponse alipayResponse =
                    alipayClient.certificateExecute(alipayRequest);
            // 只记录业务参数，避免 app_auth_token 进入日志
            log.info("alipay order with request={},response={}", JSON.toJSONString(precreateModel), JSON.toJSONString(alipayResponse));
            // No out order number is set here; success is carried by the QR code alone, used both
            // as the jump URL and inside the value object.
            if (alipayResponse.isSuccess()) {
                result.setSuccess(true);
                result.setJumpUrl(alipayResponse.getQrCode());
                result.setData(new AlipayTradePrecreateVo(alipayResponse.getQrCode()));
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
