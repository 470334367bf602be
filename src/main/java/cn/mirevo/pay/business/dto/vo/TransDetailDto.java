/*
 * Serializable transfer record with internal and external transaction numbers, a type code, a
 * BigDecimal amount and a success time; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class TransDetailDto implements Serializable {

    private static final long serialVersionUID = 4319780458019285457L;
    /**
        *外部转账交易号
     */
    private String outTransNum;
    /**
     *转账交易号
     */
    private String transNum;
    /**
     *转账交易类型
     */
    private Integer transType;
    /**
     *交易金额
     */
    private BigDecimal transAmount;
    /**
     *交易成功时间
     */
    private Date successTime;
}
