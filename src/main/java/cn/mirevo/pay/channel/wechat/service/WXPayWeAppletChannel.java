/*
 * Mini-program payment channel. It registers under its own type, WEIXIN_WEAPPLET, but sends the
 * same JSAPI trade type as the official-account channel and applies the same openid check.
 */
package cn.mirevo.pay.channel.wechat.service;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.wechat.WXAbstractChannel;
import cn.mirevo.pay.channel.wechat.enums.TradeType;
import cn.mirevo.pay.order.OrderCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class WXPayWeAppletChannel extends WXAbstractChannel {


    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.WEIXIN_WEAPPLET);
    }

    /**
     * Mapping to WEIXIN_JSAPI makes this channel's trade type code "JSAPI", so only the channel
     * type tells it apart from the JSAPI channel.
     */
    @Override
    protected TradeType getTradeType() {
        return TradeType.WEIXIN_JSAPI;
    }

    @Override
    protected void validateOrderCommand(OrderCommand orderCommand) {
        // 校验通用订单参数
        super.validateOrderCommand(orderCommand);
        // 校验订单参数
        Preconditions.checkArgument(MapUtils.isNotEmpty(orderCommand.getExtraParams()),
                "微信小程序支付 params不能为空,且为json字符串");
        // Must be non-blank and at most 128 characters. A rejected value raises
        // IllegalArgumentException with the mini-program message, and a non-String value raises
        // ClassCastException.
        String openid = (String) orderCommand.getExtraParams().get("openid");
        /**
         * openid    String(128)   付款微信用户在商户对应appid下的唯一标识
         */
        Preconditions.checkArgument(StringUtils.isNotBlank(openid)
                        && StringUtils.length(openid) <= 128,
                "openid不能为空, 微信小程序支付 params里要求提供openid,此参数为付款微信用户在商户对应appid下的唯一标识,最大长度128");
    }

}
