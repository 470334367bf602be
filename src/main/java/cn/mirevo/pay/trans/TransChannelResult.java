/*
 * Carries a channel's reply to a transfer: transfer numbers, amount and status on top of
 * BaseChannelResult fields. Lombok equality ignores inherited fields.
 */
package cn.mirevo.pay.trans;

import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.core.BaseChannelResult;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@NoArgsConstructor
public class TransChannelResult extends BaseChannelResult {

    private String transNum;

    private String outTransNum;

    private BigDecimal transAmount;

    /**
     * Defaults to dealing, so a result whose status is never set reads as still in progress.
     */
    private TransStatus transStatus = TransStatus.TRANS_STATUS_DEALING;

}
