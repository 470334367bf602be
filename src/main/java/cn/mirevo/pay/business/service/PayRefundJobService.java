package cn.mirevo.pay.business.service;

/**
 * Both job entry points take no arguments and return nothing.
 */
public interface PayRefundJobService {

    /**
     * 处理 pay_refund_header
     */
    void dealRefundHeader();

    /**
     *  处理 pay_refund pay_refund_batch
     */
    void dealRefund();
}
