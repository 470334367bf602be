/*
 * Contract for a payment channel: refund submits a RefundCommand and returns a
 * RefundChannelResult, while queryRefund takes a RefundQueryCommand and returns the refund's
 * state; each may throw IllegalCommandException or ChannelException.
 */
package cn.mirevo.pay.refund;

import cn.mirevo.pay.core.BaseChannelResult;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;

public interface RefundDelegate<T extends BaseChannelResult> {

	/**
	 * 执行退款处理
	 */
	RefundChannelResult<Object> refund(RefundCommand refundCommand)
			throws IllegalCommandException, ChannelException;

	/**
	 * 查询退款结果
	 */
	RefundQueryChannelResult<Object> queryRefund(RefundQueryCommand refundQueryCommand)
			throws IllegalCommandException, ChannelException;
}
