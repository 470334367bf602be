package cn.mirevo.pay.dao.dto;

/**
 * 退款批次
 */
public class RefundBatchItem extends cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchItem {
}
