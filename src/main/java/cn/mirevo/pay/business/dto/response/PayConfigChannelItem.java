package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;

/**
 * 商户支付配置项(一个渠道类型一项)
 */
@Data
public class PayConfigChannelItem extends PayChannelItem implements Serializable {
    private String payAppId;
    private String payChannelServiceName;
    private String payChannelCode;
    private String appId;
    private String corpId;
    private String mchId;
    /**
     * mchAppId is the merchant application appId, the value PayConfigModReq.validate compares a
     * changed appId against.
     */
    private String mchAppId;
    private String mchName;
    private Integer useServiceProvider;
}
