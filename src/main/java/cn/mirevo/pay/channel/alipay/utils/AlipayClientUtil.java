/*
 * Turns an app's channel config JSON into a certificate-mode Alipay client.
 * payConfig2AliPayChannelConfig reads the app id, the private key and three certificate file
 * names, and resolves the names under the working directory, the given root prefix and the app id.
 * payConfig2AlipayClient first asks CertDeployService to check each of the three certificates for
 * that app, then builds a DefaultAlipayClient with RSA2 signing, UTF-8 and JSON format. The JSON
 * is parsed in both methods.
 */
package cn.mirevo.pay.channel.alipay.utils;

import cn.mirevo.pay.common.component.CertDeployService;
import cn.mirevo.pay.common.enums.CertBizType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.CertAlipayRequest;
import com.alipay.api.DefaultAlipayClient;

import java.io.File;

import lombok.Data;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 由渠道配置构建证书模式的支付宝client,证书在 ${user.dir}/${pay.certRootPrefix}/{appId}/ 下
 */
@Component
public class AlipayClientUtil {

    private static final String SIGN_TYPE = "RSA2";
    private static final String CHARSET = "UTF-8";
    private static final String FORMAT = "json";

    @Autowired
    private CertDeployService certDeployService;

    public AlipayClient payConfig2AlipayClient(String gateway, String configJson, String rootPrefix) throws AlipayApiException {
        JSONObject config = JSON.parseObject(configJson);
        // With working directory /srv, rootPrefix certs, app id A1 and appCertPath app.crt, the
        // cert path becomes /srv/certs/A1/app.crt on a "/" separator system.
        AliPayChannelConfig channelConfig = payConfig2AliPayChannelConfig(configJson, rootPrefix);
        // 证书有更新时重新部署
        for (String key : new String[] {"appCertPath", "publicCertPath", "rootCertPath"}) {
            certDeployService.checkNewCert(CertBizType.APP_ID.getValue(), channelConfig.getAppId(), config.getString(key));
        }
        CertAlipayRequest request = new CertAlipayRequest();
        request.setServerUrl(gateway);
        request.setAppId(channelConfig.getAppId());
        request.setPrivateKey(channelConfig.getPrivateKey());
        request.setFormat(FORMAT);
        request.setCharset(CHARSET);
        request.setSignType(SIGN_TYPE);
        request.setCertPath(channelConfig.getAppCertPath());
        request.setAlipayPublicCertPath(channelConfig.getPublicCertPath());
        request.setRootCertPath(channelConfig.getRootCertPath());
        return new DefaultAlipayClient(request);
    }

    public static AliPayChannelConfig payConfig2AliPayChannelConfig(String configJson, String rootPrefix) {
        JSONObject config = JSON.parseObject(configJson);
        String appId = config.getString("appId");
        // The directory ends with a separator, so each file name is simply appended to it.
        String certDir = SystemUtils.USER_DIR + File.separator + rootPrefix + File.separator + appId + File.separator;
        AliPayChannelConfig channelConfig = new AliPayChannelConfig();
        channelConfig.setAppId(appId);
        channelConfig.setPrivateKey(config.getString("APP_PRIVATE_KEY"));
        channelConfig.setAppCertPath(certDir + config.getString("appCertPath"));
        channelConfig.setPublicCertPath(certDir + config.getString("publicCertPath"));
        channelConfig.setRootCertPath(certDir + config.getString("rootCertPath"));
        return channelConfig;
    }

    /**
     * 支付宝应用的证书模式配置
     */
    @Data
    public static class AliPayChannelConfig {

        private String appId;

        private String privateKey;

        private String appCertPath;

        private String publicCertPath;

        private String rootCertPath;
    }
}
