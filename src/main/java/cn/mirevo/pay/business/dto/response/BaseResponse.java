package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.error.ServiceErrorCode;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回业务线的结果
 */
@Data
@NoArgsConstructor
public class BaseResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS_CODE = 0;

    /**
     * Parameter errors use 10001. Other failures take their codes from ServiceErrorCode.
     */
    public static final int PARAMS_ERROR_CODE = 10001;

    private boolean success;

    private int code;

    private String msg;

    /**
     * 渠道返回码
     */
    private String subCode;

    private String requestId;

    private T data;

    public static <T> BaseResponse<T> ok(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setSuccess(true);
        response.setCode(SUCCESS_CODE);
        response.setMsg("success");
        response.setData(data);
        return response;
    }

    /**
     * Channel failure: code is CHANNEL_ERROR, and subCode carries the channel's own return code.
     */
    public static <T> BaseResponse<T> fail(String subCode, String msg) {
        BaseResponse<T> response = error(ServiceErrorCode.CHANNEL_ERROR.getCode(), msg);
        response.setSubCode(subCode);
        return response;
    }

    public static <T> BaseResponse<T> paramsError(String msg) {
        return error(PARAMS_ERROR_CODE, msg);
    }

    public static <T> BaseResponse<T> paramsError(String msg, String requestId) {
        BaseResponse<T> response = paramsError(msg);
        response.setRequestId(requestId);
        return response;
    }

    public static <T> BaseResponse<T> serviceError(String msg) {
        return error(ServiceErrorCode.SERVER_ERROR.getCode(), msg);
    }

    /**
     * Every failure has success=false and null data. Only paramsError(msg, requestId) sets
     * requestId. ok and the other factories leave it null.
     */
    private static <T> BaseResponse<T> error(int code, String msg) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setSuccess(false);
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }
}
