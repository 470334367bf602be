/*
 * Input for a refund request: the order being refunded, its total and refund amounts, the refund
 * number and the reason.
 */
package cn.mirevo.pay.refund;

import cn.mirevo.pay.core.BaseCommand;

import java.math.BigDecimal;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok supplies getters and setters, and a toString that also prints BaseCommand's fields.
 */
@Data
@ToString(callSuper = true)
public class RefundCommand extends BaseCommand {

	/**
	 * 总金额
	 */
	private BigDecimal totalAmount;
	/**
	 * 退款金额
	 */
	private BigDecimal refundAmount;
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
	 * 退款原因
	 */
	private String refundReason;

}
