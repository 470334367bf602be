/*
 * Query holding a single business name; validate rejects it when that name is absent.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @Classname 支付企业信息查询
 */
@Data
public class PayCorpAppQuery implements Serializable {

    /**
     * 业务名
     */
    private String bizName;

    public void validate() {

        // Null, empty and whitespace-only names all fail, raising IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(bizName), "bizName is null or empty");

    }

}
