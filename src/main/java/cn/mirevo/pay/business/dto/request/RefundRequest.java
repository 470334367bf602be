/*
 * Carries a refund's amount, identifiers, reason and source. validate runs the base checks, then
 * checks the amount's format and range and the three required strings. Last, it fills in a default
 * source type, so sourceType should be read only after validate.
 */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.enums.SourceType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class RefundRequest extends BaseRequest {

    /**
     * 金额,以分为单位,且是一个正整数
     */
    private String amount;

    /**
     * 业务退款id
     */
    private String bizRefundNum;

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 退款原因,不能为空
     */
    private String refundReason;

    /**
     * 请求来源,为空时取默认值
     * {@link SourceType}
     */
    private Integer sourceType;

    @Override
    public void validate() {
        super.validate();
        // The regex accepts only digits, so signs, decimals and spaces fail here. "0" passes this
        // check and is rejected by the range check below.
        Preconditions.checkArgument(StringUtils.isNotBlank(amount) && amount.matches("\\d+"),
                "无效的amount,金额必须以分为单位,且是一个正整数");
        // toLong returns 0 when the digits overflow a long, for example a 20-digit amount, so that
        // input fails the range check instead of throwing.
        Long totalAmountNum = NumberUtils.toLong(amount);
        // For example, "100" is 100 fen and passes, while "100000000000" equals the upper bound
        // and fails.
        Preconditions.checkArgument(totalAmountNum > 0L && totalAmountNum < 100000000000L,
                "amount取值范围为:[1,100000000000)");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizRefundNum),
                "bizRefundNum 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizOrderNum),
                "bizOrderNum 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(refundReason),
                "refundReason 不能为空");
        // A sourceType sent by the caller is kept as it is, even if it matches no SourceType
        // value.
        if (Objects.isNull(sourceType)) {
            sourceType = SourceType.DEFAULT.getType();
        }
    }

}
