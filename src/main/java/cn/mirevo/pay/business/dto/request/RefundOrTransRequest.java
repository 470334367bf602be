/*
 * Adds a transfer type and an Alipay account to a refund request. validate applies every refund
 * check, then checks the transfer fields, and finally hands off to the account's own validate.
 */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.enums.PayTransChannelType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class RefundOrTransRequest extends RefundRequest {
    /**
     * 转账类型
     */
    private Integer payTransType;

    /**
     * 转账帐号信息
     */
    private AliPayAccount accountInfo;

    @Override
    public void validate() {
        super.validate();
        // When PayTransChannelType.get returns null, the code is unknown, so an unrecognised type
        // fails with the same message as a missing one.
        Preconditions.checkArgument(Objects.nonNull(payTransType) && PayTransChannelType.get(payTransType) != null, "转账类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(accountInfo), "转账账户不能为空");
        // This runs only after the null check above, so accountInfo is never null here.
        accountInfo.validate();
    }

}
