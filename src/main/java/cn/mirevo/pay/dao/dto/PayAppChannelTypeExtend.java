/*
 * Adds the merchant id and merchant app id to an app channel-type row; equals, hashCode and
 * toString include the inherited fields.
 */
package cn.mirevo.pay.dao.dto;

import cn.mirevo.pay.dao.entity.PayAppChannelType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 业务线支付渠道类型及其商户号、渠道应用id
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayAppChannelTypeExtend extends PayAppChannelType {

    private String mchId;

    private String mchAppId;
}
