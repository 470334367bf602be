/*
 * Filters a config group's offline channels by corp, group key and channel type.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * 支付配置组线下渠道查询条件
 */
@Data
public class PayConfigGroupExtCondition {

    private String corpId;

    private String groupKey;

    private Integer channelType;
}
