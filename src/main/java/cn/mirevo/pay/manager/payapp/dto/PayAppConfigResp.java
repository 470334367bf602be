/*
 * Response view of one app's channel payment config: app, channel, merchant and provider merchant
 * names and ids, pay and refund rates, mode, and the channel types bound to the app.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 应用的渠道支付配置
 */
@Data
public class PayAppConfigResp {
    private String num;
    private String appId;
    private String businessName;
    private String channelCode;
    private String channelName;
    private String mchId;
    private String mchName;
    private String providerMchId;
    private String providerMchName;
    private BigDecimal payRate;
    private BigDecimal refundRate;
    /**
     * 0: 普通商户, 1: 服务商模式
     */
    private Integer mode;
    private List<AppChannelTypeDto> appBind;
}
