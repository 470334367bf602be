package cn.mirevo.pay.dao.dto;

import cn.mirevo.pay.dao.entity.PayAppChannelType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 业务线支付渠道类型及其商户配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayAppChannelTypeConfig extends PayAppChannelType {

    /**
     * 商户配置 pay_mch_config.channel_config
     */
    private String channelConfig;

    /**
     * 商户应用配置 pay_mch_app_config.config
     */
    private String config;
}
