/*
 * Carries a transaction callback payload to the transaction status listener.
 */
package cn.mirevo.pay.business.publish.event;

import cn.mirevo.pay.notification.TransCallBackData;

import lombok.Data;

@Data
public class TransStatusChangeEvent {
    TransCallBackData transCallBackData;
}
