/*
 * Stand-in for the maker's com.kuaike common library (not served by any registry):
 * an unchecked business error with its error code.
 */
package com.kuaike.common.exception;

import com.kuaike.common.errorcode.CommonErrorCode;

public class BusinessException extends RuntimeException {

    private final CommonErrorCode errorCode;

    public BusinessException(CommonErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CommonErrorCode getErrorCode() {
        return errorCode;
    }
}
