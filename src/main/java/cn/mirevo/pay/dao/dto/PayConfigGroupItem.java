/*
 * Carries one pay-config group entry: its group key and name, the merchant, app and channel
 * identifiers, the service-provider links, and an enable flag.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * Lombok builds getters, setters, equals, hashCode and toString from every field, so adding a
 * field also changes equality.
 */
@Data
public class PayConfigGroupItem {
    private String groupKey;

    private String groupName;

    /**
     * 商户号
     */
    private String corpId;
    /**
     * 应用ID
     */
    private String appId;
    /**
     * 应用的通道编号
     */
    private String corpAppChannelNum;
    private String channelCode;
    private Integer channelType;

    private String mchId;
    private String mchAppId;
    /**
     * 用户的服务商
     */
    private Integer userServiceProvider;
    /**
     * 服务商ID
     */
    private Long serviceProviderId;
    /**
     * 服务商混道商户APP配置ID
     */
    private Long providerMchAppConfigId;
    /**
     * 是否启用
     */
    private Integer enable;


    private Long mchConfigId;

    private Long mchAppConfigId;

}
