/*
 * Maps pay_biz_trans_batch_relation. Each row joins one batch number to one transfer, and gives
 * the transfer both by its business transfer number and by its transfer id. A batch's transfers
 * are the rows that share its batchNum.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 转账批次与转账单关系
 */
@Data
@TableName("pay_biz_trans_batch_relation")
public class PayBizTransBatchRelation implements Serializable {

    /**
     * Serialization version stays pinned at 1L; keep it unchanged unless serialized forms are
     * meant to break.
     */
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
     * 业务转账单号
     */
    private String bizTransNum;

    /**
     * 转账单id
     */
    private Long transId;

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
