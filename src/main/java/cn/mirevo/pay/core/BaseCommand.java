/*
 * Carries the fields shared by payment requests: app and request ids, channel and provider
 * configuration text, their merchant and app configuration ids, the channel type and free-form
 * extra parameters.
 */
package cn.mirevo.pay.core;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all these fields.
 */
@Data
public class BaseCommand implements Serializable {

    private static final long serialVersionUID = 1934802559878066664L;

    /**
     * 应用id
     */
    protected String appId;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 支付渠道配置
     */
    protected String channelConfig;

    /**
     * 支付二级渠道配置
     */
    protected String providerConfig;

    /**
     * 应用配置id
     */
    protected Long mchAppConfigId;

    /**
     * 支付二级渠道应用配置id
     */
    protected Long providerMchAppConfigId;

    /**
     * 商户配置id
     */
    protected Long mchConfigId;

    /**
     * 支付二级渠道商户配置id
     */
    protected Long providerMchConfigId;

    /**
     * 支付渠道类型 {@link PayChannelType}
     */
    protected Integer channelType;

    /**
     * 扩展参数
     */
    protected Map<String, Object> extraParams;
}
