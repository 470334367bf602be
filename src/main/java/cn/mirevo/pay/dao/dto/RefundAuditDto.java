/*
 * Pairs a business refund number with its audit remark.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * 退款(转账)单的审核备注
 */
@Data
public class RefundAuditDto {

    private String bizRefundNum;

    private String remark;
}
