/*
 * Carries the merchant id and service-provider merchant id of an app's payment config.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * 业务线支付配置的商户号与服务商商户号
 */
@Data
public class AppConfigMchDto {

    private String mchId;

    private String providerMchId;
}
