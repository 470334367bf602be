/*
 * Declares the transfer audit flow. It queries transfer records under review and runs the audit
 * calculation for a selection. It approves, rejects or marks transfers as paid, and browses audit
 * batches with their items.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.audit.trans.ManualTransReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransCalDto;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListCalReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryResp;

/**
 * Approval, rejection and marking all take the same ManualTransReq and take no separate operator
 * id, unlike the refund audit methods. Every method returns a plain result or void rather than
 * BaseResponse.
 */
public interface PayTransAuditService {

    /**
     * 转账审核记录查询
     * @param listQueryReq
     * @return
     */
    TransListQueryResp queryList(TransListQueryReq listQueryReq);


    /**
     * 转账审核计算
     * @param listCalReq
     * @return
     */
    TransCalDto queryCal(TransListCalReq listCalReq);

    /**
     * 转账审核通过
     * @param manualTransReq
     */
    void submitTrans(ManualTransReq manualTransReq);

    /**
     * 转账拒绝
     * @param manualTransReq
     */
    void rejectTrans(ManualTransReq manualTransReq);

    /**
     * 转账标记为已转账
     * @param manualTransReq
     */
    void markTrans(ManualTransReq manualTransReq);

    /**
     * 转账审核批次列表查询
     * @param batchListReq
     * @return
     */
    TransBatchListQueryResp queryTransBatchList(TransBatchListQuery batchListReq);

    /**
     * 转账审核批次明细查询
     * @param batchItemReq
     * @return
     */
    TransBatchItemQueryResp queryTransBatchItems(TransBatchItemQuery batchItemReq);
}
