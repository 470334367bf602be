package cn.mirevo.pay.notification;

import java.util.Map;

import lombok.Data;

/**
 * 渠道回调的http请求
 */
@Data
public class HttpRequestContext {

    /**
     * 请求参数
     */
    private Map<String, String[]> parameterMap;

    /**
     * 请求体
     */
    private String body;
}
