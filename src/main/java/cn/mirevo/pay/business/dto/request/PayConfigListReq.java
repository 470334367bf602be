/*
 * Holds filter and paging fields for listing pay configs. It adds no validation of its own; only
 * the inherited validate applies.
 */
package cn.mirevo.pay.business.dto.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class PayConfigListReq extends PayConfigBaseReq implements Serializable {

    /**
     * 商户号
     */
    private String mchId;

    /**
     * 支付渠道类型
     */
    private Integer payChannelType;

    /**
     * 商户应用的appId
     */
    private String mchAppId;

    /**
     * 是否停用
     */
    private Integer enable;

    /**
     * 起始位置
     */
    private Integer start;

    /**
     * 每页大小
     */
    private Integer pageSize;

    private String groupKey;

    private String mchName;

}
