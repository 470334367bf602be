/*
 * Unchecked exception for invalid channel command arguments, built with a cause.
 */
package cn.mirevo.pay.exception;

/**
 * 渠道指令参数不合法
 */
public class IllegalCommandException extends RuntimeException {

    public IllegalCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
