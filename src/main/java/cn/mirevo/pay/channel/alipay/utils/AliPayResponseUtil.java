/*
 * Marks a channel result as failed and copies the Alipay error into it. The sub code and sub
 * message are preferred; the top-level code and message are used when those are blank.
 */
package cn.mirevo.pay.channel.alipay.utils;

import cn.mirevo.pay.core.BaseChannelResult;

import com.alipay.api.AlipayResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付宝返回失败时的渠道结果
 */
public class AliPayResponseUtil {

    private AliPayResponseUtil() {
        throw new UnsupportedOperationException();
    }

    public static void buildBaseChannelErrorResult(BaseChannelResult<?> result, AlipayResponse response) {
        result.setSuccess(false);
        result.setThirdPartCode(StringUtils.defaultIfBlank(response.getSubCode(), response.getCode()));
        result.setThirdPartMsg(StringUtils.defaultIfBlank(response.getSubMsg(), response.getMsg()));
    }
}
