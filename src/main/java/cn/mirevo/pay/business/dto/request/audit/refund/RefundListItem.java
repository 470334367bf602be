/*
 * Carries one refund application row for a list view: the application and order identifiers, the
 * refund numbers on both sides, the requested, pending-online and succeeded amounts, type,
 * operator, batch and status with its text. It holds data only and is Serializable, so it can be
 * written out with its fields as they are.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class RefundListItem implements Serializable {

    private String appId;

    /**
     * 审核单Id
     */
    private Long refundHeaderId;

    /**
     * 订单编号
     */
    private String bizOrderNum;

    /**
     * 退款申请单号
     */
    private String bizRefundNum;

    /**
     * 调用支付平台生成的退款单号
     */
    private String refundNum;

    /**
     * 支付平台侧的退款单号
     */
    private List<String> refundSeqs;

    /**
     * 申请退款的金额
     */
    private BigDecimal totalAmount;

    /**
     * 线上待退款金额
     */
    private BigDecimal needAmount;

    /**
     * 成功退款的金额
     */
    private BigDecimal successAmount;

    /**
     * 退款类型 线上 线下
     */
    private Integer refundType;

    /**
     * 支付宝或微信账号
     */
    private String cardNo;

    /**
     * 退款来源
     */
    private String sourceType;

    /**
     * 发起退款操作者id
     */
    private Long operatorId;

    /**
     * 发起退款操作者姓名
     */
    private String operatorName;

    /**
     * 退款批次号
     */
    private String batchNum;

    /**
     * 发起申请时间
     */
    private Date createTime;

    /**
     * 退款申请单状态
     */
    private Integer status;

    /**
     * 申请状态
     */
    private String statusDesc;

}
