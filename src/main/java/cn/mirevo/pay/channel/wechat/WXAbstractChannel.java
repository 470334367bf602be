/*
 * Implements the WeChat Pay operations for placing, querying and closing orders and for issuing
 * and querying refunds; subclasses supply only the trade type. Each public entry validates the
 * command, settles the merchant config JSON, builds a WeChat parameter map, calls the SDK client
 * and turns the return_code/result_code pair into a channel result. A non-blank providerConfig
 * switches to service-provider mode. In that mode the provider's credentials build the client and
 * sign, and the channel config supplies sub_mch_id and sub_appid. Query, close and refund-query
 * first reload extra params from the stored order, then apply the wxAppId override. Refund skips
 * both steps and needs the merchant's stored client certificate.
 */
package cn.mirevo.pay.channel.wechat;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.channel.PayChannel;
import cn.mirevo.pay.channel.wechat.dto.WXPayConfigComponent;
import cn.mirevo.pay.channel.wechat.enums.TradeType;
import cn.mirevo.pay.channel.wechat.enums.WXOrderStatus;
import cn.mirevo.pay.channel.wechat.enums.WXRefundStatus;
import cn.mirevo.pay.channel.wechat.sdk.IWXPayDomain;
import cn.mirevo.pay.channel.wechat.sdk.WXPay;
import cn.mirevo.pay.channel.wechat.sdk.WXPayConstants;
import cn.mirevo.pay.channel.wechat.sdk.WXPayUtil;
import cn.mirevo.pay.channel.wechat.util.RequestValidator;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.IPUtil;
import cn.mirevo.pay.common.utils.NotifyUrlUtils;
import cn.mirevo.pay.common.utils.PayBankInfoUtil;
import cn.mirevo.pay.core.BaseCommand;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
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
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Template for WeChat Pay channels: a concrete subclass picks the trade type through getTradeType,
 * which order() sends as trade_type. Credential resolution, request building and response mapping
 * are shared here. Fields are injected once and every method works only on locals and its
 * arguments, so no per-request data is kept on the instance.
 */
public abstract class WXAbstractChannel implements PayChannel {
    
    private static final Logger log = LoggerFactory.getLogger(WXAbstractChannel.class);
    /**
     * fastjson keeps a property only when the filter returns true, so this drops channelConfig and
     * providerConfig from logged command JSON. Those configs hold the signing key read in
     * getWxPayNew. The query, cancel and refund error logs print the command through its own
     * toString and do not use this filter.
     */
    private static final PropertyFilter CONFIG_FILTER = (object, name, value) -> !"channelConfig".equals(name) && !"providerConfig".equals(name);
    
    @Autowired
    private NotifyUrlUtils notifyUrlUtils;
    @Autowired
    private PayCertMapper payCertMapper;
    @Autowired
    private PayMchAppConfigMapper mchAppConfigMapper;
    @Autowired
    private PayOrderMapper payOrderMapper;
    /**
     * 微信支付接口的域名
     */
    @Value("${pay.wechat.domain:api.mch.weixin.qq.com}")
    private String wxPayDomain;

    /**
     * 获取交易类型
     */
    protected abstract TradeType getTradeType();

    /**
     * 校验OrderCommand
     *
     * @param orderCommand OrderCommand
     */
    protected void validateOrderCommand(OrderCommand orderCommand){
        // Rejects a blank subject or one longer than 128 chars with Guava's
        // IllegalArgumentException; 128 chars passes and 129 fails. It runs before any config
        // handling, so a bad subject never reaches the database or WeChat.
        Preconditions.checkArgument(StringUtils.isNotBlank(orderCommand.getSubject())
            && orderCommand.getSubject().length() <= 128,
            "商品简单描述,不超过128个字符");
    }

    /**
     * 处理渠道配置
     *
     * @param baseCommand BaseCommand
     */
    protected void resetChannelConfig(BaseCommand baseCommand) {
        // extraParams must be non-null here. Query, cancel and refund-query replace it from the
        // stored order first, so the wxAppId they see is the one saved with the order.
        String appId = (String) baseCommand.getExtraParams().get("wxAppId");
        // Without a wxAppId the channel config is left exactly as given.
        if(StringUtils.isNotBlank(appId)){
            // A blank channel config or a missing mchId fails fast with IllegalArgumentException
            // before any database lookup.
            Preconditions.checkArgument(StringUtils.isNotBlank(baseCommand.getChannelConfig()),
                "接入方支付商户配置为空");
            JSONObject configObj = JSONObject.parseObject(baseCommand.getChannelConfig());
            String mchId = configObj.getString("mchId");
            Preconditions.checkArgument(StringUtils.isNotBlank(mchId),
                "接入方支付商户mchId为空");
            // appId is overwritten only when the mch-app table links this mchId to the app id. For
            // example, {"mchId":"m1","appId":"a0","key":"k"} with wxAppId "a1" and a matching row
            // becomes {"mchId":"m1","appId":"a1","key":"k"}; with no row it stays unchanged. The
            // rewritten JSON is stored back on the command, and later steps read it through
            // getChannelConfig.
            PayMchAppConfig mchAppConfig = mchAppConfigMapper.queryByMchIdAndAppId(mchId, appId);
            if(mchAppConfig != null){
                configObj.put("appId", appId);
                baseCommand.setChannelConfig(configObj.toJSONString());
            }
        }
    }

    /**
     * Places a unified order. Validation and the config override must come before channelConfig is
     * read, because resetChannelConfig may rewrite it. Exceptions from the steps before the try
     * block propagate unwrapped. Any failure while building the client, calling WeChat or mapping
     * the reply becomes ChannelException.
     */
    public OrderChannelResult<Object> order(OrderCommand orderCommand) throws IllegalCommandException, ChannelException {
        validateOrderCommand(orderCommand);
        resetChannelConfig(orderCommand);
        String channelConfig = orderCommand.getChannelConfig();
        String providerConfig = orderCommand.getProviderConfig();
        
        // Service-provider mode: the provider's appId, mchId and key build the client and sign,
        // and the channel config supplies sub_mch_id and sub_appid.
        boolean isServiceProvider = false;
        if (StringUtils.isNotBlank(providerConfig)) {
            isServiceProvider = true;
        }
        Map<String,String> reqData = validateOrderBusinessData(getTradeType().getValue(), orderCommand, isServiceProvider);
        
        OrderChannelResult resultDto = new OrderChannelResult();
        try {
            // In service-provider mode getWxPayReqData also adds sub_mch_id and sub_appid to
            // reqData, so it must run before unifiedOrder for those fields to be sent.
            WXPay wxPay = getWxPayReqData(channelConfig, providerConfig, reqData, isServiceProvider);
            
            log.info("reqDate={}", JSON.toJSONString(reqData));
            Map<String, String> result = wxPay.unifiedOrder(reqData);
            log.info("unifiedOrder with req={}, result={}", JSON.toJSONString(reqData),JSON.toJSONString(result));
            
            // resultDto is filled in place. A business failure still returns normally with success
            // false; only exceptions turn into ChannelException.
            buildOrderResult(orderCommand, channelConfig, providerConfig, isServiceProvider, resultDto, result);
            return resultDto;
        } catch (Exception e) {
            // Logged through CONFIG_FILTER so the merchant keys inside the configs stay out of the
            // log.
            log.error("微信渠道支付异常，{}", JSON.toJSONString(orderCommand, CONFIG_FILTER), e);
            throw new ChannelException("微信渠道支付异常", e);
        }
    }
    
    /**
     * Builds the unifiedorder parameters. Each of the five WeChat channel types shown adds its own
     * fields. Any other channel type still gets the common fields but no spbill_create_ip.
     */
    public Map<String, String> validateOrderBusinessData(String tradeType, OrderCommand payOrderCommand,
                                                                   boolean isServiceProvider) {
        Integer channelType = payOrderCommand.getChannelType();
        // 微信支付参数校验
        log.info("微信渠道，下单请求参数：" + JSON.toJSONString(payOrderCommand, CONFIG_FILTER, SerializerFeature.PrettyFormat));
        RequestValidator.orderValidator(channelType, payOrderCommand);

        Map<String, String> reqData = new HashMap<>();
        // Native and JSAPI/mini-program orders report this server's IP. App and H5 pass through
        // the client IP the caller supplied as spbillCreateIp.
        if (channelType.equals(PayChannelType.WEIXIN_NATIVE.getValue())) {
            reqData.put("product_id", (String)payOrderCommand.getExtraParams().get("productId"));
			reqData.put("spbill_create_ip", IPUtil.getServerIp());
        }
        else if (channelType.equals(PayChannelType.WEIXIN_APP.getValue())) {
            reqData.put("spbill_create_ip", (String)payOrderCommand.getExtraParams().get("spbillCreateIp"));
        }
        else if (channelType.equals(PayChannelType.WEIXIN_H5.getValue())) {
            reqData.put("scene_info", (String)payOrderCommand.getExtraParams().get("sceneInfo"));
            reqData.put("spbill_create_ip", (String)payOrderCommand.getExtraParams().get("spbillCreateIp"));
        }
        else if (channelType.equals(PayChannelType.WEIXIN_JSAPI.getValue())) {
            // In service-provider mode the payer's openid is sent as sub_openid, paired with the
            // sub_appid added later; a direct merchant sends it as openid.
            if (isServiceProvider) {
                reqData.put("sub_openid", (String)payOrderCommand.getExtraParams().get("openid"));
            } else {
                reqData.put("openid", (String)payOrderCommand.getExtraParams().get("openid"));
            }
            reqData.put("spbill_create_ip", IPUtil.getServerIp());
        }
        else if (channelType.equals(PayChannelType.WEIXIN_WEAPPLET.getValue())) {
            if (isServiceProvider) {
                reqData.put("sub_openid", (String)payOrderCommand.getExtraParams().get("openid"));
            } else {
                reqData.put("openid", (String)payOrderCommand.getExtraParams().get("openid"));
            }
            reqData.put("spbill_create_ip", IPUtil.getServerIp());
        }
        reqData.put("body", payOrderCommand.getSubject());
        reqData.put("out_trade_no", payOrderCommand.getOrderNum());
        // WeChat takes whole cents: the yuan amount is multiplied by 100 and intValue drops any
        // fraction. For example, 12.34 becomes "1234" and 0.015 becomes "1".
        reqData.put("total_fee", payOrderCommand.getTotalAmount().multiply(BigDecimal.valueOf(100)).intValue() + "");
        // The callback URL comes from the service code of the command's channel type, so a channel
        // type unknown to PayChannelType.get cannot get a URL here.
        reqData.put("notify_url", notifyUrlUtils.getNotifyUrlForChannel(
            PayChannelType.get(channelType).getServiceCode()));
        reqData.put("trade_type", tradeType);
        // The expiry is now plus timeoutMinute, written as yyyyMMddHHmmss. For example, a
        // 30-minute timeout requested at 10:00:00 gives 10:30:00 the same day.
        Date timeExpire = DateUtils.addMinutes(new Date(), payOrderCommand.getTimeoutMinute());
        reqData.put("time_expire", DateUtil.dateToDateString(timeExpire, "yyyyMMddHHmmss"));
        return reqData;
    }
    
    /**
     * Maps a unifiedorder reply in two levels: return_code says whether the call itself succeeded,
     * result_code whether the order was accepted. A return-level failure exposes
     * return_code/return_msg as the third-party code and message. A business failure exposes
     * err_code/err_code_des. Only full success builds data, and channelType is set on every path.
     */
    private void buildOrderResult(OrderCommand orderCommand, String channelConfig, String providerConfig,
                                                 boolean isServiceProvider,
                                                 OrderChannelResult resultDto, Map<String,String> result) throws Exception {
        // A null reply throws IllegalArgumentException, which order() wraps as ChannelException.
        checkResult(result);
        if (StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.equals("SUCCESS", result.get("result_code"))) {
                resultDto.setSuccess(true);

                JSONObject respData = new JSONObject();
                // All three builders write into the same respData. The JSAPI and App builders act
                // only when the reply's trade_type equals their own type, so other trade types get
                // just the copied fields.
                checkAndSetField(result, respData, resultDto);
                buildJSApiAndAppletData(orderCommand, channelConfig, providerConfig,
                    isServiceProvider, result, respData);
                buildAppData(channelConfig, providerConfig, isServiceProvider, result, respData);
                resultDto.setData(respData);
            } else {
                resultDto.setSuccess(false);
                resultDto.setThirdPartCode(result.get("err_code"));
                resultDto.setThirdPartMsg(result.get("err_code_des"));
            }
        } else {
            resultDto.setSuccess(false);
            resultDto.setThirdPartCode(result.get("return_code"));
            resultDto.setThirdPartMsg(result.get("return_msg"));
        }
        resultDto.setChannelType(orderCommand.getChannelType());
    }

    private void checkResult(Map<String, String> result) {
        Preconditions.checkArgument(Objects.nonNull(result), "result is null");
    }

    /**
     * Copies whichever reply fields are present under camelCase names; absent keys are left out
     * rather than set to null. code_url (Native QR) and mweb_url (H5) both also become the jump
     * URL. If both were present, mweb_url would win because it is applied second.
     */
    private void checkAndSetField(Map<String, String> result, JSONObject respData, OrderChannelResult resultDto) {
        if (result.containsKey("err_code")) {
            respData.put("errCode", result.get("err_code"));
        }
        if (result.containsKey("err_code_des")) {
            respData.put("errCodeDes", result.get("err_code_des"));
        }
        if (result.containsKey("trade_type")) {
            respData.put("tradeType", result.get("trade_type"));
        }
        if (result.containsKey("prepay_id")) {
            respData.put("prepayId", result.get("prepay_id"));
        }
        if (result.containsKey("code_url")) {
            respData.put("codeUrl", result.get("code_url"));
            resultDto.setJumpUrl(result.get("code_url"));
        }
        if (result.containsKey("mweb_url")) {
            respData.put("mwebUrl", result.get("mweb_url"));
            resultDto.setJumpUrl(result.get("mweb_url"));
        }
    }

    /**
     * For App replies, builds the parameters the client app needs to open WeChat Pay and signs
     * them with HMAC-SHA256. The timestamp and nonce generated here are also returned in respData,
     * so the client sends the same values that were signed.
     */
    private void buildAppData(String channelConfig, String providerConfig,
                              boolean isServiceProvider, Map<String, String> result,
                              JSONObject respData) throws Exception {
        if (result.containsKey("trade_type") && StringUtils.equals(TradeType.WEIXIN_APP
            .getValue(), result.get("trade_type"))) {
            Map<String, String> signMap = new HashMap<String, String>();
            String timeStamp = String.valueOf(WXPayUtil.getCurrentTimestamp());
            String nonceStr = WXPayUtil.generateNonceStr();
            signMap.put("appid", result.get("appid"));
            signMap.put("partnerid", result.get("mch_id"));
            signMap.put("prepayid", result.get("prepay_id"));
            signMap.put("package", "Sign=WXPay");
            signMap.put("noncestr", nonceStr);
            signMap.put("timestamp", timeStamp);
            signMap.put("sign", result.get("sign"));
            
            // The signing key comes from the config that built the client: the provider config in
            // service-provider mode, the channel config otherwise.
            String key = null;
            if (isServiceProvider) {
                JSONObject configObj = JSONObject.parseObject(providerConfig);
                key = configObj.getString("key");
            } else {
                JSONObject configObj = JSONObject.parseObject(channelConfig);
                key = configObj.getString("key");
            }
            String sign = WXPayUtil.generateSignature(signMap, key, WXPayConstants.SignType.HMACSHA256);
            
            respData.put("mchId", result.get("mch_id"));
            respData.put("appId", result.get("appid"));
            signMap.put("prepayid", result.get("prepay_id"));
            respData.put("package", "Sign=WXPay");
            respData.put("timeStamp", timeStamp);
            respData.put("nonceStr", nonceStr);
            respData.put("sign", sign);
        }
    }

    /**
     * For JSAPI replies, prepares the signed set a web page or mini-program hands to WeChat to
     * start payment: appId, timeStamp, nonceStr, package as prepay_id=<id>, and signType. These
     * are signed with HMAC-SHA256, and every value is returned unchanged so the client can use the
     * signature as is.
     */
    private void buildJSApiAndAppletData(OrderCommand orderCommand, String channelConfig, String providerConfig,
                                          boolean isServiceProvider, Map<String, String> result,
                                          JSONObject respData) throws Exception {
        if (result.containsKey("trade_type") && StringUtils.equals(TradeType.WEIXIN_JSAPI
            .getValue(), result.get("trade_type"))) {
            Map<String, String> signMap = new HashMap<String, String>();
            String timeStamp = String.valueOf(WXPayUtil.getCurrentTimestamp());
            String nonceStr = WXPayUtil.generateNonceStr();
            
            // In service-provider mode the reply's sub_appid is signed in place of the provider's
            // appid.
            if (isServiceProvider) {
                signMap.put("appId", result.get("sub_appid"));
            } else {
                signMap.put("appId", result.get("appid"));
            }
            signMap.put("timeStamp", timeStamp);
            signMap.put("nonceStr", nonceStr);
            signMap.put("package", "prepay_id=" + result.get("prepay_id"));
            signMap.put("signType", "HMAC-SHA256");
            
            // The key has three cases. Service-provider mini-program orders sign with the channel
            // (sub-merchant) key. Other service-provider orders sign with the provider key. Direct
            // merchants sign with their channel key.
            String key;
            if (isServiceProvider) {
                if (orderCommand.getChannelType().equals(PayChannelType.WEIXIN_WEAPPLET.getValue())) {
                    JSONObject configObj = JSONObject.parseObject(channelConfig);
                    key = configObj.getString("key");
                }else{
                    JSONObject configObj = JSONObject.parseObject(providerConfig);
                    key = configObj.getString("key");
                }
            } else {
                JSONObject configObj = JSONObject.parseObject(channelConfig);
                key = configObj.getString("key");
            }
            log.info("signMap:{}", signMap);
            String sign = WXPayUtil.generateSignature(signMap, key, WXPayConstants.SignType.HMACSHA256);
            
            // The returned mchId/appId follow the same split. Service-provider mini-program orders
            // report the sub-merchant ids; all other orders report mch_id and the appId that was
            // signed.
            if (isServiceProvider
                && orderCommand.getChannelType().equals(PayChannelType.WEIXIN_WEAPPLET.getValue())) {
                respData.put("mchId", result.get("sub_mch_id"));
                respData.put("appId", result.get("sub_appid"));
            } else {
                respData.put("mchId", result.get("mch_id"));
                respData.put("appId", signMap.get("appId"));
            }
            respData.put("package", "prepay_id=" + result.get("prepay_id"));
            respData.put("timeStamp", timeStamp);
            respData.put("nonceStr", nonceStr);
            respData.put("sign", sign);
            respData.put("signType", "HMAC-SHA256");
        }
    }

    /**
     * Builds the SDK client for order, query, cancel and refund-query from one config JSON: the
     * channel config for a direct merchant, the provider config in service-provider mode. appId,
     * mchId and key are read as they are, so a missing field is passed on as null. The endpoint
     * host is the configured wxPayDomain.
     */
    private WXPay getWxPayNew(String channelConfig, String providerConfig,
                              boolean isServiceProvider) throws Exception {
        WXPayConfigComponent wxPayConfig = new WXPayConfigComponent();
        JSONObject configObj;
        if (!isServiceProvider) {
            configObj = JSONObject.parseObject(channelConfig);
        } else {
            configObj = JSONObject.parseObject(providerConfig);
        }
        wxPayConfig.setAppID(configObj.getString("appId"));
        wxPayConfig.setMchId(configObj.getString("mchId"));
        wxPayConfig.setKey(configObj.getString("key"));
        wxPayConfig.setDomainInfo(new IWXPayDomain.DomainInfo(wxPayDomain, true));
        log.info("configObj appId={}, mchId={}", configObj.getString("appId"), configObj.getString("mchId"));
        return new WXPay(wxPayConfig, true, false);
    }

    /**
     * Works like getWxPayNew but also attaches the merchant's client certificate, which the refund
     * call uses. The certificate is found by the mchId of the signing config, so in
     * service-provider mode it is the provider's certificate.
     */
    private WXPay getRefundPay(String channelConfig, String providerConfig, boolean isServiceProvider) throws Exception {
        String mchId = null;
        String key = null;
        String appId = null;

        JSONObject configObj;
        if (isServiceProvider) {
            configObj = JSONObject.parseObject(providerConfig);
        } else {
            configObj = JSONObject.parseObject(channelConfig);
        }
        appId = configObj.getString("appId");
        mchId = configObj.getString("mchId");
        key = configObj.getString("key");

        WXPayConfigComponent wxPayConfig = new WXPayConfigComponent();
        wxPayConfig.setAppID(appId);
        wxPayConfig.setMchId(mchId);
        wxPayConfig.setKey(key);
        wxPayConfig.setDomainInfo(new IWXPayDomain.DomainInfo(wxPayDomain, true));
        // Matches a non-deleted PayCert row for this mchId with the file name apiclient_cert.p12;
        // selectOne expects at most one such row. No row, or a row with a null blob, raises
        // ChannelException, and refund() wraps that in another ChannelException.
        LambdaQueryWrapper<PayCert> lambdaQueryWrapper = new LambdaQueryWrapper<>();
		lambdaQueryWrapper.eq(PayCert::getBizId,mchId);
		lambdaQueryWrapper.eq(PayCert::getIsDeleted,0L);
		lambdaQueryWrapper.eq(PayCert::getFileName,"apiclient_cert.p12");
		PayCert payMchCert = payCertMapper.selectOne(lambdaQueryWrapper);
        if (Objects.nonNull(payMchCert) && Objects.nonNull(payMchCert.getCertBlob())) {
            wxPayConfig.setCertStream(new ByteArrayInputStream(payMchCert.getCertBlob()));
        } else {
            throw new ChannelException("未查询到商户证书，mchId："+ mchId);
        }
        return new WXPay(wxPayConfig, true, false);
    }

    /**
     * Queries an order's status. fillExtraParam must run before resetChannelConfig, so the wxAppId
     * override uses the parameters stored with the original order rather than whatever the query
     * carried.
     */
    public OrderQueryChannelResult<Object> queryOrder(OrderQueryCommand payQueryOrderCommand) throws IllegalCommandException, ChannelException {

        RequestValidator.orderQueryValidator(payQueryOrderCommand.getChannelType(), payQueryOrderCommand);

        fillExtraParam(payQueryOrderCommand, payQueryOrderCommand.getOrderNum(),
            payQueryOrderCommand.getOutOrderNum());
        resetChannelConfig(payQueryOrderCommand);
        String channelConfig = payQueryOrderCommand.getChannelConfig();
        String providerConfig = payQueryOrderCommand.getProviderConfig();

        Map<String, String> reqData = Maps.newHashMap();
        // Both identifiers are copied from the command as given, even when one of them is null.
        reqData.put("transaction_id", payQueryOrderCommand.getOutOrderNum());
        reqData.put("out_trade_no", payQueryOrderCommand.getOrderNum());
        
        // 是不是服务商模式
        boolean isServiceProvider = false;
        if (StringUtils.isNotBlank(providerConfig)) {
            isServiceProvider = true;
        }

        OrderQueryChannelResult queryChannelResult = new OrderQueryChannelResult();
        queryChannelResult.setChannelType(payQueryOrderCommand.getChannelType());
        try {
            WXPay wxPay = getWxPayReqData(channelConfig, providerConfig, reqData, isServiceProvider);
            Map<String, String> result = wxPay.orderQuery(reqData);
            log.info("orderQuery with req={}, result={}", JSON.toJSONString(reqData),JSON.toJSONString(result));

            // Resolves to the query overload of buildOrderResult, chosen by the
            // OrderQueryChannelResult argument type.
            buildOrderResult(payQueryOrderCommand, queryChannelResult, result);
            return queryChannelResult;
        } catch (Exception e) {
            log.error("微信渠道支付查询异常，{}",payQueryOrderCommand);
            throw new ChannelException("微信渠道支付查询异常", e);
        }
    }

    /**
     * 查询参数
     *
     * @param baseCommand 	BaseCommand
     * @param orderNum		orderNum
     * @param outOrderNum	outOrderNum
     */
    private void fillExtraParam(BaseCommand baseCommand, String orderNum, String outOrderNum) {
    	// Looks the order up by merchant or WeChat order number. When found, it replaces the
    	// command's extraParams entirely with the JSON saved in the order's params; otherwise the
    	// command keeps its own extraParams.
    	PayOrder payOrder = payOrderMapper.queryByOrderNumOrOutOrderNum(orderNum, outOrderNum);
    	if(payOrder != null) {
    		baseCommand.setExtraParams(JSONObject.parseObject(payOrder.getParams()));
    	}
    }
    
    /**
     * Shared by order, query, cancel and refund-query: builds the client and, in service-provider
     * mode, adds the sub-merchant ids from the channel config to reqData in place. Callers must
     * send the same map they pass in here.
     */
    public WXPay getWxPayReqData(String channelConfig, String providerConfig,
							                            Map<String,String> reqData, boolean isServiceProvider) throws Exception {
        WXPay wxPay = this.getWxPayNew(channelConfig, providerConfig, isServiceProvider);
        if (isServiceProvider) {
            JSONObject configObj = JSONObject.parseObject(channelConfig);
            reqData.put("sub_mch_id", configObj.getString("mchId"));
            reqData.put("sub_appid", configObj.getString("appId"));
        }
        return wxPay;
    }
    
    /**
     * Maps an orderquery reply with the same two-level code handling as orders. On business
     * success trade_state decides the status: WX_SUCCESS and WX_REFUND count as PAID, WX_ACCEPT,
     * WX_NOTPAY, WX_PAYERROR and WX_USERPAYING as UNPAID, and WX_CLOSED and WX_REVOKED as CLOSED.
     * Any other value turns success off but still fills data and the success date below.
     */
    private OrderQueryChannelResult buildOrderResult(OrderQueryCommand payQueryOrderCommand, OrderQueryChannelResult queryChannelResult, Map<String,String> result) {
        checkResult(result);
        if (StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.equals("SUCCESS", result.get("result_code"))) {
                queryChannelResult.setSuccess(true);
                queryChannelResult.setOutOrderNum(result.get("transaction_id"));

                String tradeState = result.get("trade_state");
                WXOrderStatus wxOrderStatus = WXOrderStatus.getWXOrderStatus(tradeState);
                switch (wxOrderStatus) {
                case WX_SUCCESS:
                case WX_REFUND:
                    queryChannelResult.setOrderStatus(OrderStatus.PAID);
                    break;
                case WX_ACCEPT:
                case WX_NOTPAY:
                case WX_PAYERROR:
                case WX_USERPAYING:
                    queryChannelResult.setOrderStatus(OrderStatus.UNPAID);
                    break;
                case WX_CLOSED:
                case WX_REVOKED:
                    queryChannelResult.setOrderStatus(OrderStatus.CLOSED);
                    break;
                default:
                    queryChannelResult.setSuccess(false);
                }
                if (result.containsKey("bank_type")) {
                    String bankType = result.get("bank_type");
                    PayBankInfoUtil.generateBankAbbrByType(bankType);
                }
                JSONObject respData = new JSONObject();
                if (result.containsKey("err_code")) {
                    respData.put("errCode", result.get("err_code"));
                }
                if (result.containsKey("err_code_des")) {
                    respData.put("errCodeDes", result.get("err_code_des"));
                }
                
                if (result.containsKey("trade_type")) {
                    respData.put("tradeType", result.get("trade_type"));
                }
                
                if (result.containsKey("total_fee")) {
                    respData.put("totalAmount", result.get("total_fee"));
                }
                
                if (result.containsKey("cash_fee")) {
                    respData.put("cashFee", result.get("cash_fee"));
                }
                
                if (result.containsKey("out_trade_no")) {
                    respData.put("outTradeNum", result.get("out_trade_no"));
                }
                
                if (result.containsKey("transaction_id")) {
                    // 微信支付订单号
                    respData.put("tradeNum", result.get("transaction_id"));
                }
                queryChannelResult.setData(respData);
                // time_end is parsed with the compact yyyyMMddHHmmss layout, the same layout
                // order() uses for time_expire.
                queryChannelResult.setSuccessDate(DateUtil.getDate(result.get("time_end"),
                    "yyyyMMddHHmmss"));
            } else {
                queryChannelResult.setSuccess(false);
                queryChannelResult.setThirdPartCode(result.get("err_code"));
                queryChannelResult.setThirdPartMsg(result.get("err_code_des"));
            }
        } else {
            queryChannelResult.setSuccess(false);
            queryChannelResult.setThirdPartCode(result.get("return_code"));
            queryChannelResult.setThirdPartMsg(result.get("return_msg"));
        }
        return queryChannelResult;
    }

    /**
     * Closes an order at WeChat by merchant order number only. Like queryOrder, it reloads the
     * stored params before the wxAppId override.
     */
    public OrderCancelChannelResult cancel(OrderCancelCommand orderCancelCommand) throws IllegalCommandException,
        ChannelException {
        RequestValidator.cancelValidator(orderCancelCommand.getChannelType(), orderCancelCommand);

        fillExtraParam(orderCancelCommand, orderCancelCommand.getOrderNum(),
            orderCancelCommand.getOutOrderNum());
        resetChannelConfig(orderCancelCommand);
        String channelConfig = orderCancelCommand.getChannelConfig();
        String providerConfig = orderCancelCommand.getProviderConfig();

        boolean isServiceProvider = false;
        if (StringUtils.isNotBlank(providerConfig)) {
            isServiceProvider = true;
        }

        Map<String, String> reqData = Maps.newHashMap();
        reqData.put("out_trade_no", orderCancelCommand.getOrderNum());

        OrderCancelChannelResult cancelChannelResult = new OrderCancelChannelResult();

        try {
            
            WXPay wxPay = getWxPayReqData(channelConfig, providerConfig, reqData, isServiceProvider);
            Map<String, String> result = wxPay.closeOrder(reqData);
            log.info("closeOrder with req={}, result={}", JSON.toJSONString(reqData),JSON.toJSONString(result));
            
            log.info("微信官方渠道，关单返回：" + JSON.toJSONString(result, SerializerFeature.PrettyFormat));
            buildCancelResult(orderCancelCommand, cancelChannelResult, result);
            return cancelChannelResult;
        } catch (Exception e) {
            log.error("微信渠道关单异常，{}", orderCancelCommand);
            throw new ChannelException("微信渠道支付查询异常", e);
        }
    }

    /**
     * Unlike the order mapping, success data always carries all four keys, with an empty string
     * for any field WeChat left out. outOrderNum is copied from the command, not the reply, on
     * every path.
     */
    private void buildCancelResult(OrderCancelCommand orderCancelCommand,
                                   OrderCancelChannelResult cancelChannelResult, Map<String,String> result) {
        checkResult(result);
        if (StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.equals("SUCCESS", result.get("result_code"))) {
                cancelChannelResult.setSuccess(true);
                JSONObject respData = new JSONObject();
                respData.put("errCode", result.containsKey("err_code") ? result
                    .get("err_code") : "");
                respData.put("errCodeDes", result.containsKey("err_code_des") ? result
                    .get("err_code_des") : "");
                respData.put("tradeType", result.containsKey("trade_type") ? result
                    .get("trade_type") : "");
                respData.put("prepayId", result.containsKey("prepay_id") ? result
                    .get("prepay_id") : "");
                cancelChannelResult.setData(respData);
            } else {
                cancelChannelResult.setSuccess(false);
                cancelChannelResult.setThirdPartCode(result.get("err_code"));
                cancelChannelResult.setThirdPartMsg(result.get("err_code_des"));
            }
        } else {
            cancelChannelResult.setSuccess(false);
            cancelChannelResult.setThirdPartCode(result.get("return_code"));
            cancelChannelResult.setThirdPartMsg(result.get("return_msg"));
        }
        cancelChannelResult.setOutOrderNum(orderCancelCommand.getOutOrderNum());
    }

    /**
     * Requests a refund. It skips fillExtraParam and resetChannelConfig, so the channel config is
     * used exactly as the command supplies it. It builds the client with getRefundPay so the
     * merchant certificate is attached.
     */
    public RefundChannelResult<Object> refund(RefundCommand refundCommand) throws IllegalCommandException,
        ChannelException {
        RequestValidator.refundValidator(refundCommand.getChannelType(), refundCommand);

        String channelConfig = refundCommand.getChannelConfig();
        String providerConfig = refundCommand.getProviderConfig();
        
        boolean isServiceProvider = false;
        if (StringUtils.isNotBlank(providerConfig)) {
            isServiceProvider = true;
        }
        Map<String, String> reqData = Maps.newHashMap();
        reqData.put("out_trade_no", refundCommand.getOrderNum());
        reqData.put("out_refund_no", refundCommand.getRefundNum());
        // Both amounts go from yuan to whole cents the same way as the order total. For example,
        // 100.00 and 30.50 become "10000" and "3050".
        reqData.put("total_fee", refundCommand.getTotalAmount().multiply(BigDecimal.valueOf(100))
            .intValue() + "");
        reqData.put("refund_fee", refundCommand.getRefundAmount().multiply(BigDecimal.valueOf(100))
            .intValue() + "");
        reqData.put("notify_url", notifyUrlUtils.getNotifyUrlForChannel(
            PayChannelType.get(refundCommand.getChannelType()).getServiceCode()));

        RefundChannelResult payRefundChannelResult = new RefundChannelResult();

        try {
            WXPay wxPay = getRefundPay(channelConfig, providerConfig, isServiceProvider);
            // The sub-merchant ids are added here directly, because getRefundPay, unlike
            // getWxPayReqData, does not touch reqData.
            if (isServiceProvider) {
                JSONObject configObj = JSONObject.parseObject(channelConfig);
                reqData.put("sub_mch_id", configObj.getString("mchId"));
                reqData.put("sub_appid", configObj.getString("appId"));
            }
            
            log.info("reqDate={}", JSON.toJSONString(reqData));
            Map<String, String> result = wxPay.refund(reqData);
            log.info("refund with req={}, result={}", JSON.toJSONString(reqData),JSON.toJSONString(result));
            
            buildRefundResult(refundCommand, payRefundChannelResult, result);
            return payRefundChannelResult;
        } catch (Exception e) {
            log.error("微信渠道退款异常，{}", refundCommand, e);
            throw new ChannelException("微信渠道退款异常", e);
        }
    }

    /**
     * On full success it copies both id pairs from the reply: transaction_id/out_trade_no for the
     * order and refund_id/out_refund_no for the refund. refund_fee is a cent string converted
     * through BigDecimalUtil.centStrToYuan. Failures use the same two-level code mapping as
     * orders, and channelType is set on every path.
     */
    private void buildRefundResult(RefundCommand refundCommand,
                                   RefundChannelResult payRefundChannelResult, Map<String,String> result) {
        checkResult(result);
        if (StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.equals("SUCCESS", result.get("result_code"))) {
                payRefundChannelResult.setSuccess(true);
                payRefundChannelResult.setOutOrderNum(result.get("transaction_id"));
                payRefundChannelResult.setOrderNum(result.get("out_trade_no"));
                payRefundChannelResult.setOutRefundNum(result.get("refund_id"));
                payRefundChannelResult.setRefundNum(result.get("out_refund_no"));
                payRefundChannelResult.setRefundAmount(BigDecimalUtil.centStrToYuan(result.get("refund_fee")));
                JSONObject respData = new JSONObject();
                if (result.containsKey("err_code")) {
                    respData.put("errCode", result.get("err_code"));
                }
                
                if (result.containsKey("err_code_des")) {
                    respData.put("errCodeDes", result.get("err_code_des"));
                }
                if (result.containsKey("trade_type")) {
                    respData.put("tradeType", result.get("trade_type"));
                }
                if (result.containsKey("total_fee")) {
                    respData.put("totalAmount", result.get("total_fee"));
                }
                payRefundChannelResult.setData(respData);
            } else {
                payRefundChannelResult.setSuccess(false);
                payRefundChannelResult.setThirdPartCode(result.get("err_code"));
                payRefundChannelResult.setThirdPartMsg(result.get("err_code_des"));
            }
        } else {
            payRefundChannelResult.setSuccess(false);
            payRefundChannelResult.setThirdPartCode(result.get("return_code"));
            payRefundChannelResult.setThirdPartMsg(result.get("return_msg"));
        }
        payRefundChannelResult.setChannelType(refundCommand.getChannelType());
    }

    /**
     * Queries a refund with all four identifiers the command holds. The stored order params are
     * reloaded first so the wxAppId override matches the original order.
     */
    public RefundQueryChannelResult<Object> queryRefund(RefundQueryCommand queryRefundCommand) throws IllegalCommandException, ChannelException {

        RequestValidator.refundQueryValidator(queryRefundCommand.getChannelType(), queryRefundCommand);

        fillExtraParam(queryRefundCommand, queryRefundCommand.getOrderNum(),
            queryRefundCommand.getOutOrderNum());

        resetChannelConfig(queryRefundCommand);
        
        String channelConfig = queryRefundCommand.getChannelConfig();
        String providerConfig = queryRefundCommand.getProviderConfig();

        boolean isServiceProvider = false;
        if(StringUtils.isNotBlank(providerConfig)){
            isServiceProvider = true;
        }

        Map<String, String> reqData = Maps.newHashMap();
        reqData.put("refund_id", queryRefundCommand.getOutRefundNum());
        reqData.put("out_refund_no", queryRefundCommand.getRefundNum());
        reqData.put("transaction_id", queryRefundCommand.getOutOrderNum());
        reqData.put("out_trade_no", queryRefundCommand.getOrderNum());

        RefundQueryChannelResult queryRefundChannelResult = new RefundQueryChannelResult();
        queryRefundChannelResult.setChannelType(queryRefundCommand.getChannelType());

        try {
            WXPay wxPay = getWxPayReqData(channelConfig, providerConfig, reqData, isServiceProvider);
            Map<String, String> result = wxPay.refundQuery(reqData);
            log.info("queryRefund with req={}, result={}", JSON.toJSONString(reqData),JSON.toJSONString(result));

            queryRefundChannelResult = buildQueryRefundResult(queryRefundCommand, queryRefundChannelResult, result);
            return  queryRefundChannelResult;
        } catch (Exception e) {
            log.error("微信渠道退款查询异常，{}", queryRefundCommand);
            throw new ChannelException("微信渠道支付查询异常", e);
        }
    }

    /**
     * Reads only the _0-suffixed fields, which is the first refund record in the reply. For an
     * order with several refunds, the id, amount, date and status all describe that first record.
     * The refund number is echoed from the command rather than read from the reply.
     */
    private RefundQueryChannelResult buildQueryRefundResult(RefundQueryCommand queryRefundCommand,
                                                            RefundQueryChannelResult queryRefundChannelResult, Map<String,String> result) {
    	checkResult(result);
        if (StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.equals("SUCCESS", result.get("result_code"))) {
                queryRefundChannelResult.setSuccess(true);
                queryRefundChannelResult.setOrderNum(result.get("out_trade_no"));
                queryRefundChannelResult.setOutOrderNum(result.get("transaction_id"));
                queryRefundChannelResult.setRefundNum(queryRefundCommand.getRefundNum());
                queryRefundChannelResult.setOutRefundNum(result.get("refund_id_0"));
                queryRefundChannelResult.setRefundAmount(BigDecimalUtil.centStrToYuan(result.get("refund_fee_0")));
                // refund_success_time_0 uses the dashed yyyy-MM-dd HH:mm:ss layout, unlike the
                // compact layout of time_end in order queries.
                queryRefundChannelResult.setRefundDate(DateUtil.getDate(result.get("refund_success_time_0"),
                    "yyyy-MM-dd HH:mm:ss"));

                // WX_SUCCESS maps to REFUND_SUCCESS, WX_REFUNDCLOSE to REFUND_CANCELED, and
                // WX_PROCESSING and WX_CHANGE both to REFUNDING. Any other value, null included,
                // sets success false and returns at once. The ids and amount above stay set, but
                // there is no data and no refund status.
                String refundStatus = result.get("refund_status_0");
                // The raw WeChat status is kept as-is so callers can still see it when it matches
                // none of the cases below.
                queryRefundChannelResult.setThirdPartStatus(refundStatus);
                    if(StringUtils.equals(refundStatus, WXRefundStatus.WX_SUCCESS.getValue())){
                        queryRefundChannelResult.setRefundStatus(RefundStatus.REFUND_SUCCESS);
                    }else if(StringUtils.equals(refundStatus, WXRefundStatus.WX_REFUNDCLOSE.getValue())){
                        queryRefundChannelResult.setRefundStatus(RefundStatus.REFUND_CANCELED);
                    }else if(StringUtils.equals(refundStatus, WXRefundStatus.WX_PROCESSING.getValue())){
                        queryRefundChannelResult.setRefundStatus(RefundStatus.REFUNDING);
                    }else if(StringUtils.equals(refundStatus, WXRefundStatus.WX_CHANGE.getValue())){
                        queryRefundChannelResult.setRefundStatus(RefundStatus.REFUNDING);
                    }else{
                        queryRefundChannelResult.setSuccess(false);
                        return queryRefundChannelResult;
                    }

                JSONObject respData = new JSONObject();
                if (result.containsKey("err_code")) {
                    respData.put("errCode", result.get("err_code"));
                }

                if (result.containsKey("err_code_des")) {
                    respData.put("errCodeDes", result.get("err_code_des"));
                }
                if (result.containsKey("trade_type")) {
                    respData.put("tradeType", result.get("trade_type"));
                }
                if (result.containsKey("total_fee")) {
                    respData.put("totalAmount", result.get("total_fee"));
                }
                if (result.containsKey("refund_fee_0")) {
                    respData.put("refundAmount", result.get("refund_fee_0"));
                }

                queryRefundChannelResult.setData(respData);
            } else {
                // A business-level failure is reported as REFUND_FAILED; the return-level failure
                // branch below sets no refund status, only the codes and refund number.
                queryRefundChannelResult.setRefundNum(queryRefundCommand.getRefundNum());
                queryRefundChannelResult.setSuccess(false);
                queryRefundChannelResult.setThirdPartCode(result.get("err_code"));
                queryRefundChannelResult.setThirdPartMsg(result.get("err_code_des"));
                queryRefundChannelResult.setRefundStatus(RefundStatus.REFUND_FAILED);
            }
        } else {
            queryRefundChannelResult.setRefundNum(queryRefundCommand.getRefundNum());
            queryRefundChannelResult.setSuccess(false);
            queryRefundChannelResult.setThirdPartCode(result.get("return_code"));
            queryRefundChannelResult.setThirdPartMsg(result.get("return_msg"));
        }
        return queryRefundChannelResult;
    }

}
