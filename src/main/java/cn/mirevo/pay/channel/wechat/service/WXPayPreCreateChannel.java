/*
 * Face-to-face payment channel. It registers as WEIXIN_PRE_CREATE, sends the trade type
 * "MICROPAY", and keeps the inherited order validation with no extra parameter checks.
 */
package cn.mirevo.pay.channel.wechat.service;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.wechat.WXAbstractChannel;
import cn.mirevo.pay.channel.wechat.enums.TradeType;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class WXPayPreCreateChannel extends WXAbstractChannel {


    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.WEIXIN_PRE_CREATE);
    }

    @Override
    protected TradeType getTradeType() {
        return TradeType.WEIXIN_PRE_CREATE;
    }


}
