/*
 * Response data for one channel type under a merchant configuration; Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 支付能力项(商户配置下的一个渠道类型)
 */
@Data
public class PayChannelItem implements Serializable {
    /**
     * 通道配置项编号
     */
    private String num;
    private Integer payChannelType;
    private Integer enable;
    private Date createTime;
    private Date updateTime;
}
