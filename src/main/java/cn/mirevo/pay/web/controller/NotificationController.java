/*
 * Receives channel callbacks at /notification/{channelCode} for any HTTP method. It packs the
 * request parameters and the raw body into a HttpRequestContext and hands that, with the request
 * URI, to the notification service, whose return value becomes the response.
 */
package cn.mirevo.pay.web.controller;

import cn.mirevo.pay.business.service.PayNotificationService;
import cn.mirevo.pay.notification.HttpRequestContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 渠道回调入口 ${pay.notify.host}/notification/{channelCode}
 */
@RestController
public class NotificationController {

    @Autowired
    private PayNotificationService payNotificationService;

    /**
     * The channelCode path variable is not bound here; the full URI is passed on instead.
     */
    @RequestMapping("/notification/{channelCode}")
    public Object notification(HttpServletRequest request, @RequestBody(required = false) String body) {
        HttpRequestContext context = new HttpRequestContext();
        context.setParameterMap(request.getParameterMap());
        context.setBody(body);
        return payNotificationService.handleNotification(context, request.getRequestURI());
    }
}
