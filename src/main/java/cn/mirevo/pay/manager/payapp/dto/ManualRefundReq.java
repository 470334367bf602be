/*
 * Manual refund request that adds an SMS code and a remark to the refund calculation request, with
 * equality comparing only these two fields.
 */
package cn.mirevo.pay.manager.payapp.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class ManualRefundReq extends PayRefundCalReq {
    private String smsVerify;
    private String remark;

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(smsVerify), "短信验证码为空");
        if (StringUtils.isNotBlank(remark)) {
            // Remarks are measured in chars and must be under 500, so 499 passes and 500 fails; a
            // blank remark is not checked.
            Preconditions.checkArgument(remark.length() < 500, "备注需在500字以内");
        }
    }

    /**
     * Runs the same checks as validate except the SMS code.
     */
    public void rejectValidate(){
        super.validate();
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() < 500, "备注需在500字以内");
        }
    }
}
