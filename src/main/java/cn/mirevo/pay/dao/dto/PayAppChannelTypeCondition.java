/*
 * Filters app channel types by a set of app ids, merchant id, merchant app id and channel type.
 */
package cn.mirevo.pay.dao.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 业务线支付渠道类型查询条件
 */
@Data
public class PayAppChannelTypeCondition {

    private Collection<String> appIds;

    private String mchId;

    private String mchAppId;

    private Integer channelType;
}
