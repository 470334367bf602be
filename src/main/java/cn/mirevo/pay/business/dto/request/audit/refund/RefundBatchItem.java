/*
 * Serializable summary of one refund batch, holding its number, amounts, counts, success and
 * failure totals, type, status, remark and operator. Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class RefundBatchItem implements Serializable {
    private String batchNum;
    private BigDecimal refundAmount;
    private Integer bizRefundCount;
    private Integer realPayRefundCount;
    private Date createTime;
    private Integer refundType;
    private BigDecimal successAmount;
    private Integer successCount;
    private BigDecimal failAmount;
    private Integer failCount;
    private String remark;
    private String operatorName;
    private Integer status;
    private String statusDesc;
}
