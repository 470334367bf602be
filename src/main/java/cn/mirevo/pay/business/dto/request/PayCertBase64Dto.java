/*
 * Carries a certificate as base64 text plus its name. validate requires both fields and strips a
 * data URI prefix from the text in place.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PayCertBase64Dto implements Serializable {
    private String certBase64;
    private String certName;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(certBase64), "certBase64不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(certName), "certName不能为空");
        // 去掉 data URI 前缀，只保留 base64 内容
        if (StringUtils.contains(certBase64, ";base64,")) {
            String[] arr = certBase64.split(";base64,");
            // The prefix is stripped only when the separator occurs exactly once, so
            // "data:x;base64,ABC" keeps "ABC", while text containing the separator twice is left
            // unchanged.
            if (ArrayUtils.getLength(arr) == 2) {
                this.certBase64 = arr[1];
            }
        }
    }
}
