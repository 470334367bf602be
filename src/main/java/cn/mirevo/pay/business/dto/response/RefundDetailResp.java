package cn.mirevo.pay.business.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 退款单的退款明细
 */
@Data
public class RefundDetailResp implements Serializable {

    private String bizRefundNum;

    /**
     * 是否标记为已退款
     */
    private Boolean isMarkRefund;

    /**
     * Refund amounts broken down per receiving merchant.
     */
    private List<RefundAmountAndMchDto> refundAmountAndMchDtos;
}
