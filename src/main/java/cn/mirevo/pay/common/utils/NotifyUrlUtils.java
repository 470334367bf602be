/*
 * Builds a payment channel's callback address by joining the configured host, which has a built-in
 * default, with a fixed notification path and the channel code.
 */
package cn.mirevo.pay.common.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 回调的基本url 参数是 host
 */
@Component
public class NotifyUrlUtils {
    /**
     *  http://dev-pay-callback.example/notification/{channelCode}
     */
    @Value("${pay.notify.host:http://dev-pay-callback.example}")
    private String host;
    /**
     *  回调的路径
     */
    private static final String CALLBACK_PATTERN = "/notification/";

    /**
     * 获取channel的回调url
     */
    public String getNotifyUrlForChannel(String payChannelCode) {
       // Plain concatenation, so code "abc" gives the host followed by "/notification/abc". A null
       // code becomes the text "null".
       return host + CALLBACK_PATTERN + payChannelCode;
    }
}
