/*
 * Serializable data object for one refund, holding its refund numbers, amount, status and
 * third-party error code and message. Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class PayRefundDetail implements Serializable {

    /**
     * 退款编号
     */
    private String refundNum;

    /**
     * 外部退款号
     */
    private String outRefundNum;

    /**
     * 退款金额
     */
    private BigDecimal refundAmount;

    /**
     * 第三方错误信息
     */
    private String thirdErrMsg;

    /**
     * 第三方渠道错误码
     */
    private String thirdErrCode;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 状态描述
     */
    private String statusDesc;

    /**
     * 更新时间
     */
    private Date updateTime;
}
