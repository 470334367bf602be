/*
 * Lombok @Data view of one refund: its two numbers, amount, status code with text, third-party
 * error code and message, and last update time.
 */
package cn.mirevo.pay.dao.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class PayRefundDetail {

    private String refundNum;

    private String outRefundNum;

    private BigDecimal refundAmount;

    private String thirdErrMsg;

    private String thirdErrCode;

    private Integer status;

    private String statusDesc;

    private Date updateTime;
}
