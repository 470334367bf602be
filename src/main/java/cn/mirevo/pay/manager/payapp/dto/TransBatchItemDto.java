/*
 * Holds one transfer batch's totals and status as a plain data object, with Lombok generating its
 * accessors.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class TransBatchItemDto {
    private String batchNum;
    /**
     * The amounts use BigDecimal and the counts use Integer, so any of them may be null.
     */
    private BigDecimal transAmount;
    private Integer transCount;
    private Date createTime;
    private Integer successCount;
    private BigDecimal successAmount;
    private Integer failCount;
    private BigDecimal failAmount;
    private String remark;
    private String operatorName;
    private Integer status;
    private String statusDesc;
}
