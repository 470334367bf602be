/*
 * Contract pairing a numeric error code with its message text.
 */
package cn.mirevo.pay.error;

public interface ErrorCode {

    int getCode();
    String getMsg();

}
