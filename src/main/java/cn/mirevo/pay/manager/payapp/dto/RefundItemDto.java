/*
 * Holds one refund record as a plain data object. Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString, so it has no logic of its own.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class RefundItemDto {
    private String batchNum;
    private String bizRefundNum;
    private String refundNum;
    private String accountNo;
    /**
     * BigDecimal keeps decimal money amounts exact, where floating point would round them.
     */
    private BigDecimal refundAmount;
    private Integer refundStatus;
    private String refundStatusDesc;
    private String studentName;
    private String studentPhone;
    private String studentOrderNum;
    private String refundType;
    private String refundMethod;
    private String accountBelongName;
    private String refundOperatorName;
    private Date refundOperateTime;

    private Integer orderType;
    private String orderTypeDesc;
}
