/*
 * Payment channel for WeChat in-app payment. It registers under PayChannelType.WEIXIN_APP, sends
 * the trade type "APP", and adds a client IP check on top of the shared order validation inherited
 * from WXAbstractChannel.
 */
package cn.mirevo.pay.channel.wechat.service;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.wechat.WXAbstractChannel;
import cn.mirevo.pay.channel.wechat.enums.TradeType;
import cn.mirevo.pay.order.OrderCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import sun.net.util.IPAddressUtil;

@Service
public class WXPayAppChannel extends WXAbstractChannel {


    /**
     * Returns a new one-element list on each call, so a caller may modify it.
     */
    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.WEIXIN_APP);
    }

    @Override
    protected TradeType getTradeType() {
        return TradeType.WEIXIN_APP;
    }

    /**
     * Each failed check throws IllegalArgumentException with its message. The extra-params map
     * must be non-empty before spbillCreateIp is read from it.
     */
    @Override
    protected void validateOrderCommand(OrderCommand orderCommand) {
        // 校验通用订单参数
        super.validateOrderCommand(orderCommand);
        // 校验订单参数
        Preconditions.checkArgument(MapUtils.isNotEmpty(orderCommand.getExtraParams()),
                "微信APP支付 params不能为空,且为json字符串");
        String spbillCreateIp = (String) orderCommand.getExtraParams().get("spbillCreateIp");
        /**
         * spbill_create_ip    值   用户端实际ip,此参数必须传正确的用户端IP,支持ipv4、ipv6格式.
         */
        Preconditions.checkArgument(StringUtils.isNotBlank(spbillCreateIp) 
                && StringUtils.length(spbillCreateIp) <= 64
                && (IPAddressUtil.isIPv4LiteralAddress(spbillCreateIp) || IPAddressUtil.isIPv6LiteralAddress(spbillCreateIp)),
                "spbillCreateIp不能为空, 微信APP支付 params里要求提供终端IP,"
                + "此参数必须传正确的用户端IP,支持ipv4、ipv6格式.最大长度64");

    }

}
