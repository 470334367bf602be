/*
 * Declares one handler that takes the HTTP request context and a URL and returns an untyped
 * Object.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.notification.HttpRequestContext;

public interface PayAuthService {

    /**
     * 支付处理
     *
     * @param context
     * @return
     */
    Object handleAuth(HttpRequestContext context, String url);

}
