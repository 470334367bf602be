/*
 * Describes one transfer request and validates it by running the parent's checks first, then this
 * class's own fields and the nested account's validate(), and finally defaulting sourceType; each
 * check throws IllegalArgumentException at the first failure.
 */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.request.trans.BaseAccountInfo;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.SourceType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class TransRequest extends BaseRequest {

    /**
     * 以分计算
     */
    private String amount;

    private String bizOrderNum;

    private String bizTransNum;

    private String refundReason;

    private Integer payTransType;

    private BaseAccountInfo accountInfo;
    /**
     * 代发来源
     */
    private Integer sourceType;

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(bizTransNum), "bizTransNum不能为空");
        // The regex admits only digits, so signs, decimal points and spaces fail before any number
        // is parsed.
        Preconditions.checkArgument(StringUtils.isNotBlank(amount) && amount.matches("\\d+"),
                "无效的amount,金额必须以分为单位,且是一个正整数");
        Long totalAmountNum = NumberUtils.toLong(amount);
        // Bounds are in cents: 10 passes and 9 fails, and the upper limit 100000000000 is
        // excluded; a digit string too long for a long makes toLong return 0, which fails the
        // lower bound.
        Preconditions.checkArgument(totalAmountNum >= 10 && totalAmountNum < 10000_0000_000L,
                "amount取值范围为:[10,100000000000)");
        Preconditions.checkArgument(Objects.nonNull(payTransType) && PayTransChannelType.get(payTransType) != null,
                "转账类型不能为空");
        // Checked before accountInfo.validate() so that call cannot throw NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(accountInfo), "转账账户不能为空");
        accountInfo.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(bizOrderNum), "bizOrderNum 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(refundReason), "refundReason 不能为空");
        // validate() mutates the request: a missing sourceType is set to SourceType.DEFAULT, so
        // callers see it filled in afterwards.
        if(Objects.isNull(sourceType)){
            sourceType = SourceType.DEFAULT.getType();
        }
    }

}
