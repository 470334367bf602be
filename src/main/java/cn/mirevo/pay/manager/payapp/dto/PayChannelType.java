/*
 * Describes a payment channel by its code and name, together with its list of channel types.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.util.List;

import lombok.Data;

/**
 * 定义支付类型
 */
@Data
public class PayChannelType {
    /**
     * 渠道编码
     */
    private String channelCode;
    /**
     * 渠道名称
     */
    private String channelName;

    private List<ChannelTypeDto> typeList;

}
