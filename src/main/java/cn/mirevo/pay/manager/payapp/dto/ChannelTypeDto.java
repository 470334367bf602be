/*
 * Pairs a payment channel type code with its description.
 */
package cn.mirevo.pay.manager.payapp.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ChannelTypeDto {
    private Integer channelType;

    private String channelTypeDesc;
}
