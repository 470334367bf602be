/*
 * Holds the transfer totals for one batch: an overall count, plus success and failure counts and
 * amounts. Lombok generates the accessors, and the amounts are kept as BigDecimal to avoid
 * floating-point rounding.
 */
package cn.mirevo.pay.dao.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PayTransBatchStatistics {

    /**
     * 批次号
     */
    private String batchNum;

    /**
     * 数目
     */
    private Integer count;

    /**
     * 数目，成功
     */
    private Integer successCount;

    /**
     * 数目，失败
     */
    private Integer failCount;

    /**
     * 金额，成功
     */
    private BigDecimal successAmount;

    /**
     * 金额，失败
     */
    private BigDecimal failAmount;
}
