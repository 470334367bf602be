/*
 * Extends the channel result with the transaction status from a query; equality and hashing ignore
 * inherited fields.
 */
package cn.mirevo.pay.trans;

import cn.mirevo.pay.business.status.TransStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
public class TransQueryChannelResult extends TransChannelResult {

    private TransStatus transStatus;

}
