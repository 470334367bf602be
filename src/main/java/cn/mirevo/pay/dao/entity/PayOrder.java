/*
 * Maps pay_order, one payment for a business order; orderHeaderId points at a PayOrderHeader row
 * and bizOrderNum repeats that order's number. The row records three order numbers (business,
 * payment and channel), the request parameters and amount, the channel, and the status both as
 * held locally and as reported by the channel. It also keeps the four configuration ids used for
 * the payment, and originRefundDeadline bounds refunds back to the original payment.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 支付订单
 */
@Data
@TableName("pay_order")
public class PayOrder implements Serializable {

    /**
     * thirdPartStatus is the channel's own status string, kept apart from the Integer status.
     * refunded is a Boolean, so null is a separate case from false. totalAmount is BigDecimal to
     * hold exact money values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 业务订单id
     */
    private Long orderHeaderId;

    /**
     * 业务线id
     */
    private String appId;

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 支付订单号
     */
    private String orderNum;

    /**
     * 渠道订单号
     */
    private String outOrderNum;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 下单参数
     */
    private String params;

    /**
     * 订单金额
     */
    private BigDecimal totalAmount;

    /**
     * 订单状态
     */
    private Integer status;

    /**
     * 支付渠道类型
     */
    private Integer channelType;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 渠道状态
     */
    private String thirdPartStatus;

    /**
     * 支付时间
     */
    private LocalDateTime paymentTime;

    /**
     * 原路退款截止时间
     */
    private LocalDateTime originRefundDeadline;

    /**
     * 是否有退款
     */
    private Boolean refunded;

    /**
     * 商户应用配置id
     */
    private Long mchAppConfigId;

    /**
     * 服务商应用配置id
     */
    private Long providerMchAppConfigId;

    /**
     * 商户配置id
     */
    private Long mchConfigId;

    /**
     * 服务商配置id
     */
    private Long providerMchConfigId;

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
