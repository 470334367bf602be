/*
 * Contract for a channel that performs transfers, queries their outcome and validates commands.
 */
package cn.mirevo.pay.trans;

public interface TransDelegate {

    TransChannelResult trans(TransCommand command);

    TransQueryChannelResult queryTrans(TransQueryCommand command);

    void validateTransCommand(TransCommand command);
}
