/*
 * Declares one authorization call mapping an HTTP request context to a result.
 */
package cn.mirevo.pay.auth;

import cn.mirevo.pay.notification.HttpRequestContext;

public interface AuthorizeDelegate {

    /**
     * 授权
     * @param request
     * @return
     */
    AuthorizeResult auth(HttpRequestContext request);
}
