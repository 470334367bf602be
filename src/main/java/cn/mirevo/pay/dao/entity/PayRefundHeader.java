/*
 * Maps pay_refund_header, a refund for a business order, with its reason, requested and succeeded
 * amounts, status, source and finish time. convertTrans is an Integer flag for turning the refund
 * into a transfer. transChannelType and transAccountInfo hold the transfer channel type and the
 * account details.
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
 * 退款单
 */
@Data
@TableName("pay_refund_header")
public class PayRefundHeader implements Serializable {

    /**
     * totalAmount and successAmount are separate BigDecimal fields; compare them with compareTo,
     * because equals also weighs scale.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 业务线id
     */
    private String appId;

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 业务退款单号
     */
    private String bizRefundNum;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 退款原因
     */
    private String reason;

    /**
     * 退款金额
     */
    private BigDecimal totalAmount;

    /**
     * 退款成功金额
     */
    private BigDecimal successAmount;

    /**
     * 退款单状态
     */
    private Integer status;

    /**
     * 来源
     */
    private Integer sourceType;

    /**
     * 转账渠道类型
     */
    private Integer transChannelType;

    /**
     * 转账账户信息
     */
    private String transAccountInfo;

    /**
     * 是否转为转账
     */
    private Integer convertTrans;

    /**
     * 完成时间
     */
    private LocalDateTime finishDate;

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
