/*
 * Request body for adding a payment app's channel configuration, carrying the app, channel,
 * payment types, account type, merchant numbers and percentage fee rates.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates the accessors; nothing here checks the fields.
 */
@Data
public class AddAppConfigReq {

    /**
     * 支付公众号appId
     */
    private String appId;

    /**
     * 渠道code
     */
    private String channelCode;

    /**
     * 支付方式
     * {@link cn.mirevo.pay.business.enums.PayChannelType}
     */
    private List<String> channelTypes;

    /**
     * 付款账号枚举
     */
    private Integer accountType;

    /**
     * 渠道业务号，一般为商户号，财付通类为对应的账号
     */
    private String channelConfig;

    /**
     * 渠道服务商业务号，一般为服务商商户号
     */
    private String serviceProviderNum;

    /**
     * 退款手续费率 %
     */
    private BigDecimal refundRate;

    /**
     * 支付手续费率 %
     */
    private BigDecimal payRate;

}
