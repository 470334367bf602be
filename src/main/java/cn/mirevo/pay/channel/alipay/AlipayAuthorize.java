/*
 * Handles Alipay authorization callbacks. When the request parameters carry the app-auth source,
 * it stores the raw parameters as a received callback and looks up the merchant app configuration
 * for the app_id. It then exchanges app_auth_code with Alipay for the authorized app and user ids,
 * and upserts a provider-to-merchant relation marked valid. The callback row is written before the
 * lookup, so even an unknown app_id leaves a record. Requests with no parameters or another source
 * only get an empty AuthorizeResult.
 */
package cn.mirevo.pay.channel.alipay;

import cn.mirevo.pay.auth.AuthorizeResult;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.channel.PayChannelAuthorize;
import cn.mirevo.pay.channel.alipay.utils.AlipayClientUtil;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;
import cn.mirevo.pay.dao.entity.PayReceiveCallback;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayProviderAppRelateConfigMapper;
import cn.mirevo.pay.dao.mapper.PayReceiveCallbackMapper;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.notification.HttpRequestContext;

import com.alibaba.fastjson.JSON;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayOpenAuthTokenAppModel;
import com.alipay.api.request.AlipayOpenAuthTokenAppRequest;
import com.alipay.api.response.AlipayOpenAuthTokenAppResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AlipayAuthorize implements PayChannelAuthorize {
    /**
     * Alipay open API gateway, used unless the property overrides it.
     */
    @Value("${pay.alipay.gateway:https://openapi.alipay.com/gateway.do}")
    private String gateway;
    /**
     * Root prefix passed to AlipayClientUtil for locating certificate files.
     */
    @Value("${pay.certRootPrefix:cert}")
    protected String rootPrefix;
    @Autowired
    private PayReceiveCallbackMapper receiveCallbackMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayProviderAppRelateConfigMapper providerAppRelateConfigMapper;
    @Autowired
    private AlipayClientUtil alipayClientUtil;
    /**
     * Value of the "source" request parameter that marks an app authorization callback.
     */
    private static final String ALIPAY_APP_AUTH = "alipay_app_auth";


    /**
     * Always returns a fresh empty AuthorizeResult, so callers learn nothing about whether the
     * authorization succeeded.
     */
    @Override
    public AuthorizeResult auth(HttpRequestContext httpRequestContext) {
        log.info("auth with request={}", JSON.toJSONString(httpRequestContext));
        if (MapUtils.isNotEmpty(httpRequestContext.getParameterMap())) {
            Map<String, String[]> parameterMap = httpRequestContext.getParameterMap();
            // Multi-valued parameters are joined with commas. For example source=[alipay_app_auth,
            // x] becomes "alipay_app_auth,x", which then fails the source check below.
            Map<String, String> paramMap = parameterMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(",", entry.getValue())));
            log.info("receive alipay auth={}", JSON.toJSONString(paramMap));
            // getOrDefault avoids a null comparison when the source parameter is absent.
            if (paramMap.getOrDefault("source", "").equals(ALIPAY_APP_AUTH)) {
                appAuth(paramMap);
            }
        }
        return new AuthorizeResult();
    }

    /**
     * App授权处理
     *
     * @param paramMap
     */
    private void appAuth(Map<String, String> paramMap) {
        // Recorded first, so the raw callback is kept even when no merchant config matches or the
        // token exchange fails.
        insertReceiveCallback(paramMap);
        String appId = paramMap.get("app_id");
        // The merchant config is found by channel code plus the callback's app_id; its config
        // holds the credentials used to build the client.
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.queryByAppId(getChannelCode().getValue(), appId);
        if (Objects.isNull(payMchAppConfig)) {
            log.info("未查询到appId关联的商户信息,appId={},", appId);
            return;
        }
        try {
            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(gateway, payMchAppConfig.getConfig(), rootPrefix);
            AlipayOpenAuthTokenAppRequest request = new AlipayOpenAuthTokenAppRequest();
            AlipayOpenAuthTokenAppModel model = new AlipayOpenAuthTokenAppModel();
            model.setCode(paramMap.get("app_auth_code"));
            // The authorization_code grant turns the one-time app_auth_code into the authorized
            // app's identity.
            model.setGrantType("authorization_code");
            request.setBizModel(model);
            // Sent in certificate mode, signed with the certificates resolved from the merchant
            // config and rootPrefix.
            AlipayOpenAuthTokenAppResponse response = alipayClient.certificateExecute(request);
            // An unsuccessful business response is only logged; no relation is written and auth
            // still returns normally.
            if (response.isSuccess()) {
                String authAppId = response.getAuthAppId();
                String mchId = response.getUserId();
                insertValidRelation(payMchAppConfig, response, authAppId, mchId);
            } else {
                log.warn("response not success,resp={}", response);
            }
        } catch (AlipayApiException e) {
            log.error("alipay execute with error", e);
            // Wrapped as ChannelException and rethrown out of auth; the callback row inserted
            // earlier stays in place.
            throw new ChannelException(e.getMessage(), e);
        }
    }

    /**
     * 插入有效的关联关系
     *
     * @param payMchAppConfig
     * @param response
     * @param authAppId
     * @param mchId
     */
    private void insertValidRelation(PayMchAppConfig payMchAppConfig, AlipayOpenAuthTokenAppResponse response, String authAppId, String mchId) {
        // Matches on the provider's merchant and app from the config, the authorized merchant and
        // app from Alipay, and only undeleted rows. selectOne therefore expects at most one match.
        LambdaQueryWrapper<PayProviderAppRelateConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayProviderAppRelateConfig::getProviderMchId, payMchAppConfig.getMchId());
        queryWrapper.eq(PayProviderAppRelateConfig::getProviderAppId, payMchAppConfig.getAppId());
        queryWrapper.eq(PayProviderAppRelateConfig::getMchId, mchId);
        queryWrapper.eq(PayProviderAppRelateConfig::getAppId, authAppId);
        queryWrapper.eq(PayProviderAppRelateConfig::getIsDeleted, 0L);
        PayProviderAppRelateConfig relateConfig = providerAppRelateConfigMapper.selectOne(queryWrapper);
        // The first authorization for this pair creates the relation. A repeat authorization takes
        // the else branch and refreshes the existing row instead of duplicating it.
        if (Objects.isNull(relateConfig)) {
            PayProviderAppRelateConfig item = new PayProviderAppRelateConfig();
            item.setAppId(authAppId);
            item.setMchId(mchId);
            item.setAuthValid(1);
            item.setChannelCode(getChannelCode().getValue());
            // The new row gets an empty belong-to app id and creator -1, since it is not created
            // by a user.
            item.setBelongToAppId("");
            item.setIsDeleted(0L);
            // The whole token response is kept as JSON in the channel config.
            item.setChannelConfig(JSON.toJSONString(response));
            item.setProviderAppId(payMchAppConfig.getAppId());
            item.setProviderMchId(payMchAppConfig.getMchId());
            item.setCreateBy(-1L);
            providerAppRelateConfigMapper.insert(item);
        } else {
            // Overwrites the stored response with the latest one and marks the relation valid
            // again.
            relateConfig.setChannelConfig(JSON.toJSONString(response));
            relateConfig.setAuthValid(1);
            providerAppRelateConfigMapper.updateById(relateConfig);
        }
    }

    private void insertReceiveCallback(Map<String, String> paramMap) {
        PayReceiveCallback receiveCallback = new PayReceiveCallback();
        receiveCallback.setBody(JSON.toJSONString(paramMap));
        // Keyed by app_id, or by an empty string when the callback has none.
        receiveCallback.setReceiveKey(paramMap.getOrDefault("app_id", ""));
        receiveCallback.setChannelCode(getChannelCode().getValue());
        receiveCallback.setIsDeleted(0L);
        receiveCallbackMapper.insert(receiveCallback);
    }

    @Override
    public PayChannelCode getChannelCode() {
        return PayChannelCode.PAY_CHANNEL_CODE_ALIPAY;
    }
}
