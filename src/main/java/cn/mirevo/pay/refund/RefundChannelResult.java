/*
 * Result a refund channel returns, holding the local and channel-side order and refund numbers
 * plus the refunded amount.
 */
package cn.mirevo.pay.refund;

import cn.mirevo.pay.core.BaseChannelResult;

import java.math.BigDecimal;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates the accessors, and toString also prints the fields inherited from
 * BaseChannelResult.
 */
@Data
@ToString(callSuper = true)
public class RefundChannelResult<T> extends BaseChannelResult<T> {
	/**
	 * 订单号
	 */
	private String orderNum;
	/**
	 * 外部订单号
	 */
	private String outOrderNum;
	/**
	 * 退款单号
	 */
	private String refundNum;
	/**
	 * 外部退款单号
	 */
	private String outRefundNum;
	/**
	 * 退款金额
	 */
	private BigDecimal refundAmount;
}
