/*
 * Declares the order side of payment: placing an order, looking one up in full or in simple form,
 * closing it, and querying many at once. Each single-order method wraps its payload in
 * BaseResponse, and the batch query wraps a list of results.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.OrderBatchQueryReq;
import cn.mirevo.pay.business.dto.request.OrderCloseRequest;
import cn.mirevo.pay.business.dto.request.OrderQueryRequest;
import cn.mirevo.pay.business.dto.request.OrderQuerySimpleRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderBatchQueryResp;
import cn.mirevo.pay.business.dto.response.OrderCloseData;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;

import java.util.List;

/**
 * Placing an order declares InterruptedException, so an implementation may block and callers must
 * handle or pass on interruption.
 */
public interface PayOrderService {

    /**
     *订单
     */
    BaseResponse<OrderData> order(OrderRequest orderDto) throws InterruptedException;

    /**
     * 订单查询
     */
    BaseResponse<OrderQueryData> queryOrder(OrderQueryRequest queryDto);

    /**
     * 简单订单查询
     */
    BaseResponse<OrderQueryData> queryOrderSimple(OrderQuerySimpleRequest orderQueryDto);

    /**
     * 关闭订单
     */
    BaseResponse<OrderCloseData> closeOrder(OrderCloseRequest closeDto);

    /**
     * 批量查询订单
     */
    BaseResponse<List<OrderBatchQueryResp>> batchQueryOrder(OrderBatchQueryReq batchQueryReq);
}
