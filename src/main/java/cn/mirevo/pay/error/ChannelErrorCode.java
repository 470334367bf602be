/*
 * ErrorCode implementation whose accessors always return code 0 and a null message.
 */
package cn.mirevo.pay.error;

public class ChannelErrorCode implements ErrorCode {

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public String getMsg() {
        return null;
    }
}
