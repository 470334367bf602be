/*
 * Maps pay_order_header, a business line's order, with its info text, amount, amount paid so far,
 * status and completion time. PayOrder rows refer to it through orderHeaderId, so several payment
 * orders can point at one header.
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
 * 业务订单
 */
@Data
@TableName("pay_order_header")
public class PayOrderHeader implements Serializable {

    /**
     * amount and paidAmount are BigDecimal, so compare them with compareTo; equals also checks
     * scale, which makes 10.0 and 10.00 unequal.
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
     * 业务订单信息
     */
    private String bizOrderInfo;

    /**
     * 订单金额
     */
    private BigDecimal amount;

    /**
     * 已支付金额
     */
    private BigDecimal paidAmount;

    /**
     * 订单状态
     */
    private Integer status;

    /**
     * 完成时间
     */
    private LocalDateTime completeDate;

    /**
     * 是否有退款
     */
    private Boolean refunded;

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
