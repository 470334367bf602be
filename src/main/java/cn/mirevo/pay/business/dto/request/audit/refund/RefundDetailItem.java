/*
 * Holds one refund order row for the audit detail listing, with its amounts, type, status and
 * status text, reason and source, plus the pay refund detail records that belong to it.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class RefundDetailItem implements Serializable {
    // 商户退款订单号
    private String bizRefundNum;
    // 关联的商户订单号
    private String bizOrderNum;
    // 手机号
    private String phone;
    // 退款金额
    private BigDecimal totalAmount;
    // 成功金额
    private BigDecimal successAmount;
    // 退款类型
    private Integer refundType;
    // 退款状态
    private Integer refundStatus;
    // 退款状态描述
    private String refundStatusDesc;
    // 退款原因
    private String reason;
    // 退款端口
    private Integer source;

    /**
     * Pay refund detail records nested under this refund order.
     */
    private List<PayRefundDetail> payRefundDetails;
}
