/*
 * Maps pay_event, an audit event for a business line. The event is tied to an order, a refund or a
 * transfer through the matching business numbers. refundOrderStatus holds either a refund status
 * or a transfer status, and status tracks whether the message was pushed.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 审核事件
 */
@Data
@TableName("pay_event")
public class PayEvent implements Serializable {

    /**
     * uniqueId gives each event a key of its own apart from the auto-increment id. message keeps
     * the event content as a single string.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 唯一id
     */
    private String uniqueId;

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
     * 业务转账单号
     */
    private String bizTransNum;

    /**
     * 事件类型
     */
    private Integer eventType;

    /**
     * 订单状态
     */
    private Integer orderStatus;

    /**
     * 退款单或转账单状态
     */
    private Integer refundOrderStatus;

    /**
     * 消息内容
     */
    private String message;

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
