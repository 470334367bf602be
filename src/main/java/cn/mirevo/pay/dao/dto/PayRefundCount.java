/*
 * Lombok @Data row holding a refund batch, a business refund number, a status and an exact
 * BigDecimal amount.
 */
package cn.mirevo.pay.dao.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PayRefundCount {

    private String batchNum;

    private String bizRefundNum;

    private Integer status;

    private BigDecimal refundAmount;
}
