/*
 * Declares the refund and transfer entry points: a deprecated direct refund, a combined
 * refund-or-transfer call, an update of a transfer's target account, and refund lookups by batch,
 * by order or by business refund number.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.RefundOrderReq;
import cn.mirevo.pay.business.dto.request.RefundQueryReq;
import cn.mirevo.pay.business.dto.request.RefundRequest;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.RefundDetailResp;
import cn.mirevo.pay.business.dto.response.RefundOrderResp;
import cn.mirevo.pay.business.dto.response.RefundQueryResp;

/**
 * refund, refundOrTrans and updateTransTargetInfo return a raw BaseResponse with no type argument,
 * so callers get no compile-time payload type. queryRefundDetailByBizRefundNum returns
 * RefundDetailResp directly, unwrapped.
 */
public interface PayRefundService {

    /**
     * 退款
     *
     * @param refundDto
     * @return
     */
    @Deprecated
    BaseResponse refund(RefundRequest refundDto);

    /**
     * 统一退款转账入口
     * @param request
     * @return
     */
    BaseResponse refundOrTrans(RefundOrTransRequest request);

    /**
     * 更新转账目标账号信息
     * @param request
     * @return
     */
    BaseResponse updateTransTargetInfo(TransTargetInfoReq request);

    /**
     * 退款查询   批量查询接口
     *
     * @param queryDto
     * @return
     */
    BaseResponse<RefundQueryResp> queryRefund(RefundQueryReq queryDto);

    /**
     * 退款查询  查询订单退款detail
     *
     * @param refundOrderQueryDto
     * @return
     */
    BaseResponse<RefundOrderResp> queryRefundOrder(RefundOrderReq refundOrderQueryDto);

    /**
     * 根据业务退款申请号查询
     *
     * @return
     */
    RefundDetailResp queryRefundDetailByBizRefundNum(String bizRefundNum);
}
