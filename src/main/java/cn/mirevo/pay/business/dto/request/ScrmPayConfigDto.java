/*
 * Carries one corp's payment configuration as a serializable request object, with Lombok
 * generating accessors, and validate() rejecting incomplete input through Guava Preconditions,
 * which throws IllegalArgumentException at the first failing check.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ScrmPayConfigDto implements Serializable {

    private Long bizId;

    private Integer isDeleted;
    /**
     * corpId
     */
    private String corpId;

    private String corpName;
    /**
     * 支付方式
     */
    private String payType;
    /**
     * 商户支付id
     */
    private String payId;
    /**
     * 商户支付秘钥
     */
    private String paySecret;
    /**
     * 商户支付证书url
     */
    private String payCertUrl;

    private String appId;

    public void validate() {
        Preconditions.checkArgument(bizId != null, "商户id不能为空");
        // isDeleted must be exactly 0 or 1, and checking it here also keeps the unboxing in the
        // branch below from hitting null.
        Preconditions.checkArgument(isDeleted != null && (isDeleted == 0 || isDeleted == 1));
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(payType), "支付方式不能为空");
        // Credentials and appId are required only when isDeleted is 0; with 1 only the identifying
        // fields are checked, and payCertUrl and corpName are never checked.
        if(isDeleted == 0){
            Preconditions.checkArgument(StringUtils.isNotBlank(payId), "商户支付id不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(paySecret), "商户支付秘钥d不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        }
    }

}
