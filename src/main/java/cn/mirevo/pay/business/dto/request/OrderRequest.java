/*
 * Payment order request whose validate checks the channel, amount, subject and order header, then
 * fills in a default timeout. Callers should run validate before reading fields, since
 * timeoutMinute may still be null until then.
 */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.enums.PayChannelType;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
@NoArgsConstructor
public class OrderRequest extends BaseRequest {
    /**
     * 支付渠道类型，见PayChannelType
     */
    private Integer channelType;
    /**
     * 金额，以分为单位
     */
    private String totalAmount;
    /**
     * 商品简单描述
     */
    private String subject;
    /**
     * 支付超时时间，单位:分钟 取值5-120, 不传默认10分钟
     */
    private Integer timeoutMinute;
    /**
     * 透传参数
     */
    private String params;

    /**
     * 订单头信息， 必传
     */
    private OrderHeaderDto orderHeaderDto;
    /**
     * 支付渠道配置编号，可使用这个支付配置
     */
    private String corpAppChannelNum;


    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(channelType != null && PayChannelType.get(channelType) != null, "无效的channelType");
        // 此处校验金额
        Preconditions.checkArgument(StringUtils.isNotBlank(totalAmount)&&totalAmount.matches("\\d+"), "无效的totalAmount,金额必须以分为单位,且是一个正整数");

        // The regex above already rules out signs and decimals, so toLong yields 0 only when the
        // digits overflow a long, and the range check below then rejects it.
        Long totalAmountNum = NumberUtils.toLong(totalAmount);
        // For example, "100" becomes 100 and passes, while "0" fails here.
        Preconditions.checkArgument(totalAmountNum > 0L &&  totalAmountNum < 100_000_000_000L, "totalAmount取值范围为:(0,100000000000)");
        Preconditions.checkArgument(orderHeaderDto != null, "orderHeaderDto 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(subject), "subject 商品简单描述不能为空");
        // The header's own validate returns the order amount used below, so a payment of 500
        // against an order of 1000 passes and 1500 fails.
        Long amountNum = orderHeaderDto.validate();
        Preconditions.checkArgument(amountNum >= totalAmountNum, "本次支付金额totalAmount不能大于订单总金额amount");

        // Validation changes the request: a missing timeout becomes 10 minutes, and a supplied one
        // must lie between 5 and 120 inclusive.
        if(timeoutMinute == null){
            timeoutMinute = 10;
        }else {
            Preconditions.checkArgument(timeoutMinute >= 5 && timeoutMinute <=120, "timeoutMinute取值范围为[5,120]");
        }

    }

}
