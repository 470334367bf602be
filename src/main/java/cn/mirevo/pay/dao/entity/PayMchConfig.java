/*
 * Maps pay_mch_config, a merchant on a payment channel, with its number, merchant id, name,
 * Integer type and channel configuration text. belongToAppId records the business line that the
 * merchant belongs to.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 商户配置
 */
@Data
@TableName("pay_mch_config")
public class PayMchConfig implements Serializable {

    /**
     * PayCorpAppChannel.mchConfigId and PayOrder.mchConfigId point at this row's id, which the
     * database assigns on insert.
     */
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
     * 商户号
     */
    private String mchId;

    /**
     * 商户名称
     */
    private String name;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 渠道配置
     */
    private String channelConfig;

    /**
     * 商户类型
     */
    private Integer type;

    /**
     * 所属业务线id
     */
    private String belongToAppId;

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
