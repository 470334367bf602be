/*
 * Holds a payment app's registration data: its access IPs, secret and public key, enable flag,
 * expiry, and callback settings. validate() enforces the required fields through Guava
 * Preconditions, which throw IllegalArgumentException at the first rule that fails. Only appId,
 * businessName, accessIps and callbackType are always checked.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.common.enums.PayCallbackType;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PayAppDto {
    private String num;
    private String appId;
    private String businessName;
    private List<String> accessIps;
    private String secret;
    private String publicKey;
    private boolean enable;
    private Date expireDate;
    private Integer callbackType;
    private String callbackOrderUrl;
    private String callbackRefundUrl;
    private String callbackTransUrl;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(businessName), "businessName is null or empty");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(accessIps), "accessIps is null or empty");
        // The null check runs before the comparisons unbox callbackType, so a missing value fails
        // with this message rather than a NullPointerException.
        Preconditions.checkArgument(callbackType != null && callbackType >= 1 && callbackType <= 2, "callbackType should be 1 or 2");
        // Objects.equals compares the boxed values safely. When callbackType matches the URL
        // type's code, all three callback URLs must be non-blank; with the other allowed value,
        // they may stay empty.
        if (Objects.equals(callbackType, PayCallbackType.URL.getType())) {
            Preconditions.checkArgument(StringUtils.isNotBlank(callbackOrderUrl), "callbackOrderUrl should be not null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(callbackRefundUrl), "callbackRefundUrl should be not null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(callbackTransUrl), "callbackTransUrl should be not null or empty");
        }
    }
}
