/*
 * Declares one callback handler that takes the HTTP request context plus a URL and returns an
 * untyped Object.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.notification.HttpRequestContext;

public interface PayNotificationService {


    /**
     * 处理异步回调
     *
     * @param context
     * @return
     */
    Object handleNotification(HttpRequestContext context, String url);

}
