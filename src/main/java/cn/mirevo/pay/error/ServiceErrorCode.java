/*
 * Fixed set of service-level errors that implements ErrorCode, with each constant's code and
 * message set by the constructor and returned unchanged by the getters.
 */
package cn.mirevo.pay.error;

public enum ServiceErrorCode implements ErrorCode {
    /**
     * 系统内部的错误码
     */
    CHANNEL_ERROR(10003,"渠道调用失败"),
    SERVER_ERROR(10004,"内部服务错误"),
    INVALID_APP_ID_SECRET(10005,"无效的appid或sercret"),
    ILLEGAL_REQUEST_FREQUENCY(10008,"非法的请求频次,请稍后再试或联系支付系统调整"),
    CHANNEL_CONFIG_WALK_FAIL(10009,"交易频次过高，请稍后再提交"),
    /**
     * Codes are not listed in numeric order, so look up a constant by its value, not its position.
     */
    SIGN_FAILED(10007, "验签失败");


    private int code;
    private String msg;

    ServiceErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
