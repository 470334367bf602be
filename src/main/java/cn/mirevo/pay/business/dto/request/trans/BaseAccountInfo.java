/*
 * Holds the receiving account number shared by the account types; subclasses build on this check.
 */
package cn.mirevo.pay.business.dto.request.trans;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础账户信息
 */
@Data
public class BaseAccountInfo implements Serializable {

    /**
     * 代付单收款账号
     */
    private String recAccNo;

    public void validate() {
        // isNotEmpty rejects null or "" but accepts whitespace.
        Preconditions.checkArgument(StringUtils.isNotEmpty(recAccNo), "recAccNo 不能为空");
    }
}
