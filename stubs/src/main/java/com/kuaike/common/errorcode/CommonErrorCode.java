/*
 * Stand-in for the maker's com.kuaike common library (not served by any registry):
 * the error codes the project throws with.
 */
package com.kuaike.common.errorcode;

public enum CommonErrorCode {
    PARAM_ERROR,
    BUSINESS_ERROR,
    IO_ERROR
}
