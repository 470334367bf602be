/*
 * Maps pay_channel_service, one row per payment channel code, with the channel's short name, full
 * name and a refund window. refundValidGap holds a number of days for refunds back to the original
 * payment; as an Integer it can be null when unset.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 支付渠道
 */
@Data
@TableName("pay_channel_service")
public class PayChannelService implements Serializable {

    /**
     * Fixed serialization version for this Serializable entity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 渠道全称
     */
    private String channelFullName;

    /**
     * 原路退款有效天数
     */
    private Integer refundValidGap;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 更新人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;

    /**
     * 是否删除
     */
    private Long isDeleted;
}
