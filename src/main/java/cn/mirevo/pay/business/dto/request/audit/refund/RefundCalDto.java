package cn.mirevo.pay.business.dto.request.audit.refund;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 退款勾选统计结果
 */
@Data
public class RefundCalDto implements Serializable {
    /** 待审核退款总金额*/
    private BigDecimal totalAmount;
    /** 待审核退款单个数*/
    private Integer count;
}
