package cn.mirevo.pay.manager.payapp.dto;

import lombok.Data;

/**
 * 定义支付渠道
 */
@Data
public class PayChannel {
    /**
     * 渠道编码
     */
    private String channelCode;
    /**
     * 渠道名称
     */
    private String channelName;
    /**
     * 渠道全名，如：支付宝支付
     */
    private String channelFullName;

}
