/*
 * Request that sets the payment channel types for an app and its provider app; validate rejects an
 * empty list or any unknown code.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.business.enums.PayChannelType;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class ChannelTypeConfigDto {
    private String appId;

    private String providerAppId;

    private List<Integer> channelTypes;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelTypes), "channelTypes 不能为空");
        for (Integer ch : channelTypes) {
            // Codes are checked in list order, so the first one PayChannelType.get cannot resolve
            // throws IllegalArgumentException.
            Preconditions.checkArgument(Objects.nonNull(PayChannelType.get(ch)), "支付方式不存在");
        }
    }
}
