/*
 * Holds a request to configure a payment app's channel settings, and validate() checks it with
 * Guava Preconditions, throwing IllegalArgumentException at the first failed rule. The mode value
 * decides which identifiers each entry in appBind must supply.
 */
package cn.mirevo.pay.manager.payapp.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.Transient;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PayAppConfigReq {
    private String num;
    @Transient
    private String appId;
    private String channelCode;
    /**
     * 0：子商户模式；1：服务商模式
     */
    private Integer mode;
    /**
     * 如果mode是0，则是子商户的商户号，如果mode是1，则是公司主商户号
     * 但是意义是一样：都是对接厂商的商户号
     */
    private String mchId;
    private String providerMchId;
    private List<ChannelTypeConfigDto> appBind;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(channelCode), "channelCode is null or empty");
        // Checking for null first keeps the unboxing of mode from throwing; only 0 and 1 pass.
        Preconditions.checkArgument((mode != null) && mode >= 0 && mode <= 1, "mode取值为0或1");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "mchId不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(appBind), "appBind is null or empty");
        for (ChannelTypeConfigDto availableChannelType : appBind) {
            availableChannelType.validate();
            if (mode == 1) {
                Preconditions.checkArgument(StringUtils.isNotBlank(providerMchId), "providerMchId不能为空");
                Preconditions.checkArgument(StringUtils.isNotBlank(availableChannelType.getProviderAppId()),
                        "providerAppId不能为空");
            } else {
                Preconditions.checkArgument(StringUtils.isNotBlank(availableChannelType.getAppId()), "appId不能为空");
            }
        }
    }

}
