/*
 * Maps pay_corp_app_channel, a corporation's payment channel for one business line. It holds the
 * channel code and type, the merchant number, the channel app id, and ids that point at merchant
 * and service-provider configuration rows. userServiceProvider and enable are Integer flags, not
 * Boolean, so a null must be handled apart from their numeric values.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 企业支付渠道
 */
@Data
@TableName("pay_corp_app_channel")
public class PayCorpAppChannel implements Serializable {

    /**
     * mchConfigId and mchAppConfigId hold ids of PayMchConfig and PayMchAppConfig rows.
     * serviceProviderId and providerMchAppConfigId hold the matching ids on the service-provider
     * side.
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
     * 企业id
     */
    private String corpId;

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
     * 商户号
     */
    private String mchId;

    /**
     * 渠道应用id
     */
    private String mchAppId;

    /**
     * 是否使用服务商
     */
    private Integer userServiceProvider;

    /**
     * 服务商配置id
     */
    private Long serviceProviderId;

    /**
     * 服务商应用配置id
     */
    private Long providerMchAppConfigId;

    /**
     * 商户配置id
     */
    private Long mchConfigId;

    /**
     * 商户应用配置id
     */
    private Long mchAppConfigId;

    /**
     * 是否启用
     */
    private Integer enable;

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
