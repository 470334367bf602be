/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for one refund record:
 * its order numbers, phone, amounts, type and status codes with a status description, plus a
 * nested list of PayRefundDetail rows.
 */
package cn.mirevo.pay.dao.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 退款详情条目DTO
 */
@Data
public class RefundDetailItem {
    /**
     * 退款单号
     */
    private String bizRefundNum;

    /**
     * 原订单号
     */
    private String bizOrderNum;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 订单金额
     */
    private BigDecimal totalAmount;

    /**
     * 成功金额
     */
    private BigDecimal successAmount;

    /**
     * 退款方式
     */
    private Integer refundType;

    /**
     * 退款状态
     */
    private Integer refundStatus;

    /**
     * 退款状态描述
     */
    private String refundStatusDesc;

    /**
     * 原因
     */
    private String reason;

    /**
     * 来源
     */
    private Integer source;

    /**
     * Nested detail rows for this refund; it stays null until a setter fills it, because there is
     * no initializer.
     */
    private List<PayRefundDetail> payRefundDetails;
}
