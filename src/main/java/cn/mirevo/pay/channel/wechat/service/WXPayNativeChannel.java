/*
 * QR-code payment channel. It registers as WEIXIN_NATIVE, sends the trade type "NATIVE", and
 * requires a product id chosen by the merchant in the extra params on top of the shared order
 * validation.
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
public class WXPayNativeChannel extends WXAbstractChannel {


    public List<PayChannelType> getChannelType() {
        return Lists.newArrayList(PayChannelType.WEIXIN_NATIVE);
    }

    @Override
    protected TradeType getTradeType() {
        return TradeType.WEIXIN_NATIVE;
    }

    /**
     * A null or empty extra-params map is rejected before productId is looked up, so the cast
     * below never runs on a missing map.
     */
    @Override
    protected void validateOrderCommand(OrderCommand orderCommand) {
        // 校验通用订单参数
        super.validateOrderCommand(orderCommand);
        // 校验订单参数
        Preconditions.checkArgument(MapUtils.isNotEmpty(orderCommand.getExtraParams()),
                "微信native支付 params不能为空,且为json字符串");
        // Read under the key "productId". It must be non-blank and at most 32 characters, so a
        // 33-character id is rejected with IllegalArgumentException.
        String product_id = (String) orderCommand.getExtraParams().get("productId");
        /**
         * product_id    String(32)    二维码中包含的商品ID
         */
        Preconditions.checkArgument(StringUtils.isNotBlank(product_id)
                        && StringUtils.length(product_id) <= 32,
                "productId不能为空, 微信native支付 params里要求提供商品信息,"
                        + "此参数为二维码中包含的商品ID，商户自行定义.最大长度32");

    }


}
