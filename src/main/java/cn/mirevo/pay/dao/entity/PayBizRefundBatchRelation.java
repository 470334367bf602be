/*
 * Maps the pay_biz_refund_batch_relation table: each row links a refund batch number to one
 * business refund number. A batch's refunds are found by batchNum, and a refund's batch by
 * bizRefundNum. The id comes from database auto-increment, and the row carries creator, updater
 * and timestamp columns.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 退款批次与退款单关系
 */
@Data
@TableName("pay_biz_refund_batch_relation")
public class PayBizRefundBatchRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 批次号
     */
    private String batchNum;

    /**
     * 业务退款单号
     */
    private String bizRefundNum;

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
