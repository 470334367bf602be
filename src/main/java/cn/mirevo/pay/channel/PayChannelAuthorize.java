package cn.mirevo.pay.channel;

import cn.mirevo.pay.auth.AuthorizeDelegate;
import cn.mirevo.pay.business.enums.PayChannelCode;

/**
 * 支付渠道 auth接口
 */
public interface PayChannelAuthorize extends AuthorizeDelegate {

    /**
     * 渠道标识
     * @return
     */
    PayChannelCode getChannelCode();
}
