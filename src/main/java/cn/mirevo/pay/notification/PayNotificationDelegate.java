/*
 * Callback contract that takes an HTTP request context and returns a notification channel result.
 */
package cn.mirevo.pay.notification;

public interface PayNotificationDelegate {

    NotificationChannelResult notify(HttpRequestContext ctx);

}
