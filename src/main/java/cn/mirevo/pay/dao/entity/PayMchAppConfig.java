/*
 * Maps pay_mch_app_config, one application registered under a merchant number on a payment
 * channel, with its name, Integer type and configuration text. Here appId is the channel's
 * application id, not a business line id as it is in other entities.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 商户应用配置
 */
@Data
@TableName("pay_mch_app_config")
public class PayMchAppConfig implements Serializable {

    /**
     * Fixed serialization version; config is kept as a single string column.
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
     * 商户号
     */
    private String mchId;

    /**
     * 渠道应用id
     */
    private String appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用类型
     */
    private Integer type;

    /**
     * 应用配置
     */
    private String config;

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
