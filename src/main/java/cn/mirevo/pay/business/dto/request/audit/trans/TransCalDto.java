package cn.mirevo.pay.business.dto.request.audit.trans;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 打款勾选统计结果
 */
@Data
public class TransCalDto implements Serializable {
    /** 打款总金额*/
    private BigDecimal totalAmount;
    /** 打款单个数*/
    private Integer count;
}
