/*
 * Declares the refund audit flow used by operators. It lists refund requests, works out the
 * refundable amount, and then approves, rejects or marks a request as refunded. It also sends a
 * verification code and queries refund batches, their details and audit results by business
 * number. Unlike the order and refund services, results come back as plain objects or void rather
 * than wrapped in BaseResponse.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.audit.AuditResultReq;
import cn.mirevo.pay.business.dto.request.audit.refund.ManualRefundReq;
import cn.mirevo.pay.business.dto.request.audit.refund.PayRefundCalReq;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundCalDto;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListReq;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListResp;
import cn.mirevo.pay.business.dto.response.AuditResult;

import java.util.List;

/**
 * The approve, reject and mark methods share ManualRefundReq and each takes an operatorId, so the
 * acting operator travels beside the request. sendVerifyCode takes corpId, userId, weworkUserId
 * and the mobile number to send to.
 */
public interface PayRefundAuditService {

    /**
     * 获取退款申请记录
     * @return
     */
    RefundListResp refundList(RefundListReq listDto);

    /**
     * 计算可用退款
     * @return
     */
    RefundCalDto calRefund(PayRefundCalReq payRefundCalDto);

    /**
     * 退款
     * @param manualRefundReq
     */
    void manualRefund(ManualRefundReq manualRefundReq, Long operatorId);

    /**
     * 拒绝
     * @param manualRefundReq
     */
    void rejectRefund(ManualRefundReq manualRefundReq, Long operatorId);

    /**
     * 标记为已退款
     * @param manualRefundReq
     */
    void markRefund(ManualRefundReq manualRefundReq, Long operatorId);

    /**
     * 发送退款验证码
     * @param mobile
     */
    void sendVerifyCode(String corpId, Long userId, String weworkUserId, String mobile);

    /**
     * 获取退款记录
     * @return
     */
    RefundBatchQueryResp refundBatchList(RefundBatchQuery refundBatchQuery);

    /**
     * 退款明细查询
     * @param detailQuery
     * @return
     */
    RefundDetailQueryResp refundBatchDetail(RefundDetailQuery detailQuery);

    /**
     *  根据业务单号查询退款流程
     *
     */
    List<AuditResult> queryAuditResult(AuditResultReq auditResultReq);
}
