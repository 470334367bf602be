/*
 * Request that names the app channel config to delete by its number.
 */
package cn.mirevo.pay.manager.payapp.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除应用渠道支付配置请求
 */
@Data
public class AppConfigDelReq {
    /** 配置编号*/
    private String num;

    /**
     * Throws IllegalArgumentException when num is null, empty or only whitespace.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
    }
}
