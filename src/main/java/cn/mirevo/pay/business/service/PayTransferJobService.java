/*
 * Declares one job step, dealTrans, that takes no input and returns nothing.
 */
package cn.mirevo.pay.business.service;

public interface PayTransferJobService {

    /**
     * 处理 pay_trans_header
     */
    void dealTrans();
}
