/*
 * Identifies which refund to query, by its local and channel-side order and refund numbers.
 */
package cn.mirevo.pay.refund;

import cn.mirevo.pay.core.BaseCommand;

import lombok.Data;
import lombok.ToString;

/**
 * toString also prints BaseCommand's fields.
 */
@Data
@ToString(callSuper = true)
public class RefundQueryCommand extends BaseCommand {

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

}
