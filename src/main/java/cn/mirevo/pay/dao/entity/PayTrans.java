/*
 * Maps one row of the pay_trans table through MyBatis-Plus, holding a payment transaction's
 * request and business identifiers, type and status, payer and payee details, amount, third-party
 * result and the configuration ids used. Lombok's @Data supplies getters, setters, equals and
 * hashCode, while toString is replaced by a JSON rendering.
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

@Data
@TableName("pay_trans")
public class PayTrans implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible changes to the field set.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The value is left to the database's auto-increment column, and MyBatis-Plus writes the
     * generated key back into this field after an insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 业务交易号
     */
    private String bizTransNum;

    /**
     * 交易类型
     */
    private Integer transType;

    /**
     * 商户id
     */
    private String appId;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 本系统交易流水号
     */
    private String transNum;

    /**
     * 外部流水号
     */
    private String outTransNum;

    /**
     * 收款人证件号（转账：付款人证件号）
     */
    private String payeeCardNo;

    /**
     * 收款人账号信息
     */
    private String payeeAccountInfo;

    /**
     * 收款人证件号（付款：收款人证件号）
     */
    private String recvCardNo;

    /**
     * 收款人id及姓名
     */
    private String revAccountInfo;

    /**
     * 交易金额
     */
    private BigDecimal transAmount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 支付配置id
     */
    private Long transConfigId;

    /**
     * 第三方平台状态
     */
    private String thirdPartStatus;

    /**
     * 第三方信息
     */
    private String thirdPartMsg;

    /**
     * 支付时间
     */
    private LocalDateTime paymentTime;

    /**
     * 其他参数
     */
    private String params;

    private LocalDateTime createTime;

    private Long createBy;

    private LocalDateTime updateTime;

    private Long updateBy;

    /**
     * Marks logical deletion, so MyBatis-Plus turns deletes into updates of this column and adds a
     * not-deleted filter to its generated queries.
     */
    @TableLogic
    private Long isDeleted;

    /**
     * 逆向单表头id
     */
    private Long refundHeaderId;

    /**
     *失败原因
     */
    private String failReason;
    
    /**
     * 商户证书配置id
     */
    private Long mchAppConfigId;
    
    /**
     * 服务商商户证书配置id
     */
    private Long providerMchAppConfigId;
    
    /**
     * 商户号配置id 
     */
    private Long mchConfigId;
    
    /**
     * 服务商商户号配置id 
     */
    private Long providerMchConfigId;
    
    /**
     *提现单/付款单来源
     */
    private Integer sourceType;

	/**
	 * Overrides the Lombok toString with fastjson output built from the getters; by fastjson's
	 * default, null fields are left out of the string.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
