/*
 * Maps one row of pay_biz_trans_batch, a transfer batch, through MyBatis-Plus, and Lombok @Data
 * generates its accessors, equals, hashCode and toString. A batch is known by its batchNum, and
 * PayBizTransBatchRelation rows carry that same number to list the transfers in the batch.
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
 * 转账批次
 */
@Data
@TableName("pay_biz_trans_batch")
public class PayBizTransBatch implements Serializable {

    /**
     * serialVersionUID is fixed at 1L, so serialized copies stay compatible while it is unchanged.
     * Both amounts are BigDecimal, which keeps exact decimal sums instead of floating-point ones.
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
     * 企业id
     */
    private String corpId;

    /**
     * 批次号
     */
    private String batchNum;

    /**
     * 备注
     */
    private String remark;

    /**
     * 批次状态
     */
    private Integer status;

    /**
     * 来源
     */
    private Integer sourceType;

    /**
     * 转账总金额
     */
    private BigDecimal totalTransAmount;

    /**
     * 转账成功金额
     */
    private BigDecimal successTransAmount;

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
