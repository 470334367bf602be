/*
 * Holds a manual transfer request on top of TransListCalReq and checks its fields. validate and
 * rejectValidate both run the parent's checks, require the operator id and limit the remark, but
 * only validate also demands an SMS code.
 */
package cn.mirevo.pay.business.dto.request.audit.trans;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 人工打款请求dto
 *
 */
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data
public class ManualTransReq extends TransListCalReq {
    /**
     * 验证码
     */
    private String smsVerify;
    /**
     * 备注
     */
    private String remark;
    /**
     * 操作人id
     */
    private Long operatorId;

    @Override
    public void validate() {
        // The parent's checks run first, so their failures surface before these field checks.
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(smsVerify), "短信验证码为空");
        Preconditions.checkArgument(Objects.nonNull(operatorId), "operatorId不能为空");
        if (StringUtils.isNotBlank(remark)) {
            // The check is strict less-than: a 499-character remark passes and 500 throws
            // IllegalArgumentException; a null or blank remark skips it.
            Preconditions.checkArgument(remark.length() < 500, "备注需在500字以内");
        }
    }

    /**
     * 驳回参数校验
     */
    public void rejectValidate() {
        super.validate();
        Preconditions.checkArgument(Objects.nonNull(operatorId), "operatorId不能为空");
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() < 500, "备注需在500字以内");
        }
    }
}
