package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * 最终的支付配置:商户配置与服务商配置
 */
@Data
public class FinalConfig {

    /**
     * 商户配置(商户配置与商户应用配置合并)
     */
    private String channelConfig;

    /**
     * 服务商配置(服务商配置、服务商应用配置与授权信息合并)
     */
    private String providerConfig;
}
