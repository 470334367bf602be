/*
 * Base request for payment configuration calls, scoping each one to an enterprise; the group-add
 * request runs this check first, so a blank corpId fails before any other field.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付配置入参基类
 */
@Data
public class PayConfigBaseReq implements Serializable {
    /**
     * 所属企业ID
     */
    private String corpId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId can not be null");
    }
}
