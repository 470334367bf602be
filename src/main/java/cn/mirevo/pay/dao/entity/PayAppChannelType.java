/*
 * Maps the pay_app_channel_type table: one channel type offered to a business line, identified by
 * app id, channel code and type code. It links by id to a merchant config, a merchant app config,
 * a service-provider config and a service-provider app config, with useServiceProvider flagging
 * the provider mode. Enable and default flags, and payment and refund rates as BigDecimal,
 * complete the row. isDeleted carries @TableLogic, so MyBatis-Plus treats it as a logical-delete
 * marker: deletes set it, and queries filter on it.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 业务线支付渠道类型
 */
@Data
@TableName("pay_app_channel_type")
public class PayAppChannelType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 业务线id
     */
    private String appId;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 支付渠道类型
     */
    private Integer channelType;

    /**
     * 是否启用
     */
    private Boolean enable;

    /**
     * 是否默认
     */
    private Boolean isDefault;

    /**
     * 是否使用服务商
     */
    private Boolean useServiceProvider;

    /**
     * 服务商配置id
     */
    private Long serviceProviderId;

    /**
     * 商户配置id
     */
    private Long mchConfigId;

    /**
     * 商户应用配置id
     */
    private Long mchAppConfigId;

    /**
     * 服务商应用配置id
     */
    private Long providerMchAppConfigId;

    /**
     * 支付费率
     */
    private BigDecimal payRate;

    /**
     * 退款费率
     */
    private BigDecimal refundRate;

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
    @TableLogic
    private Long isDeleted;
}
