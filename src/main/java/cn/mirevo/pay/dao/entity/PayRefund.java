/*
 * Maps one row of the pay_refund table to a MyBatis-Plus entity: one refund against an order,
 * linked to its refund header and to the merchant and provider app configurations used. Lombok's
 * @Data generates the accessors, equals and hashCode; the id comes from the database's
 * auto-increment, and @TableLogic makes MyBatis-Plus deletes and queries act on isDeleted rather
 * than removing rows.
 */
package cn.mirevo.pay.dao.entity;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 退款记录
 */
@Data
@TableName("pay_refund")
public class PayRefund implements Serializable {

    /**
     * Fixed at 1L, so Java serialization still accepts stored instances after fields are added or
     * removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 退款单主表id
     */
    private Long refundHeaderId;

    /**
     * 订单号
     */
    private String orderNum;

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 退款单号
     */
    private String refundNum;

    /**
     * 自己记录的退款单号
     */
    private String outRefundNum;

    /**
     * 退款金额
     */
    private BigDecimal refundAmount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 第三方返回的错误信息
     */
    private String thirdErrMsg;

    /**
     * 第三方返回的错误代码
     */
    private String thirdErrCode;

    /**
     * 退款状态
     */
    private Integer status;

    /**
     * 完成时间
     */
    private LocalDateTime finishDate;

    /**
     * 是否存档
     */
    private Boolean isHistory;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 创建人id
     */
    private Long createBy;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;

    /**
     * 更新人id
     */
    private Long updateBy;

    /**
     * 删除
     */
    @TableLogic
    private Long isDeleted;

    /**
     * 商户配置app账号关系id
     */
    private Long mchAppConfigId;

    /**
     * 服务商模式使用到的服务商配置app账号关系id
     */
    private Long providerMchAppConfigId;

    /**
     * 商户配置id
     */
    private Long mchConfigId;

    /**
     * 服务商号id，服务商模式使用到的服务商配置
     */
    private Long providerMchConfigId;

    @Override
    public String toString() {
        // fastjson builds the JSON from the getters and leaves out null fields by default.
        return JSON.toJSONString(this);
    }

}
