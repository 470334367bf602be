/*
 * Declares the write steps of the payment flow: applying order, refund and trans callback data to
 * status records, turning a channel's order result into a BaseResponse, updating refund batch
 * status from a refund header, and building trans records from a refund header. The three callback
 * updates declare checked Exception, so callers must handle or propagate it.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

public interface PayTransactionService {

    void updatePayOrderStatusAndPayHeaderStatusWithTransaction(OrderCallBackData orderCallBackData, PayOrder payOrder) throws Exception;

    void updateRefundStatusAndRefundHeaderStatusWithTransaction(RefundCallBackData refundCallBackData) throws Exception;

    void updateTransStatusAndRefundHeaderStatusWithTransaction(TransCallBackData transCallBackData) throws Exception;

    BaseResponse handleOrderChannelResultWithTransaction(OrderChannelResult orderChannelResult, OrderCommand orderCommand, OrderRequest orderRequest);

    void updatePayBizRefundBatchStatusWithTransaction(PayRefundHeader payRefundHeader);


    /**
     * Takes a refund header and returns a PayRefundHeader, not a PayTrans.
     */
    PayRefundHeader generatePayTrans(PayRefundHeader payRefundHeader);
}
