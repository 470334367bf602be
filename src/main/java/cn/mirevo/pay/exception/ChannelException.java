/*
 * Unchecked exception for failed channel calls, with a message and an optional cause.
 */
package cn.mirevo.pay.exception;

/**
 * 渠道调用异常
 */
public class ChannelException extends RuntimeException {

    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
