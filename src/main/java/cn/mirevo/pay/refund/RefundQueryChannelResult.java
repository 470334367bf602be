/*
 * Result of querying a refund at a channel: the identifiers on both sides, the reason, amount and
 * time, and the status held twice, as the shared RefundStatus and as the channel's own status
 * string, so the raw value stays next to the mapped one.
 */
package cn.mirevo.pay.refund;

import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.core.BaseChannelResult;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.ToString;

/**
 * toString also prints the inherited BaseChannelResult fields.
 */
@Data
@ToString(callSuper = true)
public class RefundQueryChannelResult<T> extends BaseChannelResult<T> {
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
	 * 退款原因
	 */
	private String refundReason;
	/**
	 * 退款金额
	 */
	private BigDecimal refundAmount;

	/**
	 * 退款状态
	 */
	private RefundStatus refundStatus;

	/**
	 * 第三方状态
	 */
	private String thirdPartStatus;

	/**
	 * 退款时间
	 */
	private Date refundDate;


}
