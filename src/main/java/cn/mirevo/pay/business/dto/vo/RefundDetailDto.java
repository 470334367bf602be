/*
 * Serializable refund record pairing internal and external numbers for the order, the refund and
 * the related transfer, with pay and receiving channel codes, a BigDecimal amount and a success
 * time; Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class RefundDetailDto implements Serializable {
    private static final long serialVersionUID = -5291005326195826567L;
    /*退款类型*/
    private Integer type;
    /*订单号*/
    private String orderNum;
    /*外部订单号*/
    private String outOrderNum;
    /*退款流水号*/
    private String refundNum;
    /*外部退款流水号*/
    private String outRefundNum;
    /*转账交易号*/
    private String transNum;
    /*外部转账交易号*/
    private String outTransNum;
    /*支付渠道*/
    private Integer channelType;
    /*收款渠道*/
    private Integer transChannelType;
    /*退款金额*/
    private BigDecimal amount;
    /*退款成功时间*/
    private Date succDate;
}
