/*
 * Maps pay_provider_app_relate_config, the authorization of a service provider's application over
 * a merchant's application on a payment channel. Each row names both sides by merchant number and
 * app id, stores the authorization details in channelConfig, and records the business line that
 * owns the row.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 服务商应用授权关系
 */
@Data
@TableName("pay_provider_app_relate_config")
public class PayProviderAppRelateConfig implements Serializable {

    /**
     * authValid is an Integer flag that says whether the authorization still holds; it is not a
     * Boolean.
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
     * 服务商商户号
     */
    private String providerMchId;

    /**
     * 服务商应用id
     */
    private String providerAppId;

    /**
     * 商户号
     */
    private String mchId;

    /**
     * 商户应用id
     */
    private String appId;

    /**
     * 授权是否有效
     */
    private Integer authValid;

    /**
     * 授权信息
     */
    private String channelConfig;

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
