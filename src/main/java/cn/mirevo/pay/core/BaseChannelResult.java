/*
 * Wraps one payment-channel call: a success flag defaulting to true, plus the channel's code,
 * message, typed data and channel type.
 */
package cn.mirevo.pay.core;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 渠道调用结果
 */
@Data
@NoArgsConstructor
public class BaseChannelResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 渠道调用是否成功,渠道失败时置为false
     */
    private boolean success = true;

    /**
     * 渠道返回码
     */
    private String thirdPartCode;

    /**
     * 渠道返回信息
     */
    private String thirdPartMsg;

    /**
     * 渠道返回数据
     */
    private T data;

    /**
     * 支付渠道类型 {@link PayChannelType}
     */
    private Integer channelType;
}
