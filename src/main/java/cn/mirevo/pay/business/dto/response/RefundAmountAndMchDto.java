/*
 * Pairs a BigDecimal refund amount with a merchant id in one serializable value object.
 */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

@Data
public class RefundAmountAndMchDto implements Serializable {
    private BigDecimal refundAmount;
    private String refundMchId;
}
