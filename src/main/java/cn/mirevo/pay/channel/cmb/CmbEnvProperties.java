package cn.mirevo.pay.channel.cmb;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 招商银行聚合支付环境属性：根据 cmb.env 配置（uat/prod）决定请求的网关根地址
 */
@Component
public class CmbEnvProperties {

    /** 招行 UAT 环境网关地址 */
    private static final String GATEWAY_UAT = "https://api.cmburl.cn:8065/hou/apiuat";
    /** 招行 生产环境网关地址 */
    private static final String GATEWAY_PROD = "https://api.cmbchina.com/ptn/api";

    /**
     * Any value other than "prod" (compared case-insensitively), including a typo, selects UAT.
     */
    @Value("${cmb.env:uat}")
    private String env;

    /** 网关根地址,为空时按环境取招行的地址 */
    @Value("${cmb.gateway:}")
    private String gateway;

    /**
     * 根据配置返回招行网关根地址
     *
     * @return UAT 或 生产 环境网关地址
     */
    public String getGatewayBaseUrl() {
        // An explicit cmb.gateway wins over the environment. Only an empty value falls back, so a
        // whitespace-only value still counts as set.
        if (!gateway.isEmpty()) {
            return gateway;
        }
        return "prod".equalsIgnoreCase(env) ? GATEWAY_PROD : GATEWAY_UAT;
    }

    /**
     * 当前是否为 UAT 环境
     */
    public boolean isUat() {
        // Matches getGatewayBaseUrl: every value other than prod counts as UAT.
        return !"prod".equalsIgnoreCase(env);
    }
}
