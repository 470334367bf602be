/*
 * Adds a business refund number to PayRefund; toString also prints the inherited fields.
 */
package cn.mirevo.pay.dao.dto;

import cn.mirevo.pay.dao.entity.PayRefund;

import lombok.Data;
import lombok.ToString;

@ToString(callSuper = true)
@Data
public class PayRefundExt extends PayRefund {

    private String bizRefundNum;
}
