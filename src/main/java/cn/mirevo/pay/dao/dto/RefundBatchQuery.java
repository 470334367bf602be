package cn.mirevo.pay.dao.dto;

/**
 * 退款批次查询
 */
public class RefundBatchQuery extends cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQuery {
}
