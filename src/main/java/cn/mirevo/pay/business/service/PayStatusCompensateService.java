/*
 * Declares status compensation operations that each take one persisted entity: a PayOrder, either
 * for the order itself or for closing it, a PayRefund, or a PayTrans.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayTrans;

public interface PayStatusCompensateService {

    void compensateOrder(PayOrder payOrder);

    void compensateCloseOrder(PayOrder payOrder);


    void compensateRefund(PayRefund payRefund);


    void compensateTrans(PayTrans payTrans);
}
