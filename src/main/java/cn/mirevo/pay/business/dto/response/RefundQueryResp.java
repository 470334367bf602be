package cn.mirevo.pay.business.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 订单退款情况,金额以分为单位
 */
@Data
public class RefundQueryResp implements Serializable {

    /**
     * All amounts are Long cents, e.g. 12.34 yuan is 1234. canBackRefund defaults to false.
     */
    private String bizOrderNum;

    /**
     * 退款中金额
     */
    private Long refundingAmount;

    /**
     * 已退款金额
     */
    private Long haveRefundAmount;

    /**
     * 剩余可原路返回金额
     */
    private Long remainAmount;

    /**
     * 订单总金额
     */
    private Long totalAmount;

    /**
     * 已支付金额
     */
    private Long payAmount;

    /**
     * 是否可以原路返回退款
     */
    private boolean canBackRefund;
}
