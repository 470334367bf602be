/*
 * Maps pay_message, a message pushed to a business line, holding its body, Integer type and push
 * status. The row keeps the business order, payment order, business refund and business transfer
 * numbers, so one table can carry messages about any of them.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 推送给业务线的消息
 */
@Data
@TableName("pay_message")
public class PayMessage implements Serializable {

    /**
     * orderNum is the payment order number and is separate from bizOrderNum, the business line's
     * own order number.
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
     * 消息类型
     */
    private Integer msgType;

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 支付订单号
     */
    private String orderNum;

    /**
     * 业务退款单号
     */
    private String bizRefundNum;

    /**
     * 业务转账单号
     */
    private String bizTransNum;

    /**
     * 消息内容
     */
    private String body;

    /**
     * 推送状态
     */
    private Integer status;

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
