/*
 * Refund request for manual handling. validate adds a required SMS code to the parent's corpId,
 * selectMode and query checks, while rejectValidate runs the parent checks without the code. Both
 * cap a non-blank remark.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 手动退款
 *
 */
@ToString(callSuper = true)
@Getter
@Setter
@EqualsAndHashCode
public class ManualRefundReq extends PayRefundCalReq implements Serializable {
    // 短信验证码
    private String smsVerify;
    // 备注
    private String remark;
    @Override
    public void validate(){
        super.validate();
        // 审批通过,校验验证码
        Preconditions.checkArgument(StringUtils.isNotBlank(smsVerify), "短信验证码为空");
        if(StringUtils.isNotBlank(this.remark)){
            // The limit is strict, so 499 characters pass and 500 fail. A blank remark skips the
            // check.
            Preconditions.checkArgument(this.remark.length()<500, "备注需在500字以内");
        }
    }

    /**
     * Used on the reject path, where no SMS code is demanded.
     */
    public void rejectValidate(){
        super.validate();
        if(StringUtils.isNotBlank(this.remark)){
            Preconditions.checkArgument(this.remark.length()<500, "备注需在500字以内");
        }
    }

}
