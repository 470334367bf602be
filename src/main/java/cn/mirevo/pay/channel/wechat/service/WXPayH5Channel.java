/*
 * H5 mobile web payment channel. It registers as WEIXIN_H5, sends the trade type "MWEB", and adds
 * checks on the client IP and the scene info from the extra params to the shared order validation.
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

import sun.net.util.IPAddressUtil;

@Service
@Slf4j
public class WXPayH5Channel extends WXAbstractChannel {


    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.WEIXIN_H5);
    }

    @Override
    protected TradeType getTradeType() {
        return TradeType.WEIXIN_H5;
    }

    /**
     * The checks run in order and stop at the first failure, so a bad IP is reported even when
     * sceneInfo is also missing.
     */
    @Override
    protected void validateOrderCommand(OrderCommand orderCommand) {
        // 校验通用订单参数
        super.validateOrderCommand(orderCommand);
        // 校验订单参数
        Preconditions.checkArgument(MapUtils.isNotEmpty(orderCommand.getExtraParams()),
                "微信H5支付 params不能为空,且为json字符串");
        // Must be non-blank, at most 64 characters and an IPv4 or IPv6 literal; a non-String value
        // raises ClassCastException before any check runs.
        String spbillCreateIp = (String) orderCommand.getExtraParams().get("spbillCreateIp");
        /**
         * spbill_create_ip    值   用户端实际ip,此参数必须传正确的用户端IP,支持ipv4、ipv6格式.
         */
        Preconditions.checkArgument(StringUtils.isNotBlank(spbillCreateIp)
                        && StringUtils.length(spbillCreateIp) <= 64
                        && (IPAddressUtil.isIPv4LiteralAddress(spbillCreateIp) || IPAddressUtil.isIPv6LiteralAddress(spbillCreateIp)),
                "spbillCreateIp不能为空, 微信H5支付 params里要求提供终端IP,"
                        + "此参数必须传正确的用户端IP,支持ipv4、ipv6格式.最大长度64");
        // Only presence and length are checked; the content is not parsed, so any non-blank string
        // of up to 256 characters passes, and a 257-character one fails.
        String sceneInfo = (String) orderCommand.getExtraParams().get("sceneInfo");
        /**
         * scene_info    H5支付场景信息, 最大长度256
         */
        Preconditions.checkArgument(StringUtils.isNotBlank(sceneInfo)
                        && StringUtils.length(sceneInfo) <= 256,
                "sceneInfo不能为空, 微信H5支付 params里要求提供场景信息,此参数用于上报支付的场景信息,"
                        + "针对H5支付有三种场景,请根据对应场景上报.最大长度256");

    }



}
