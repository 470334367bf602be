/*
 * Holds one merchant app's payment-channel configuration and checks it before use. validate()
 * requires a non-blank channel code, merchant id, app id and name, and an appType that MchAppType
 * recognises. When the channel code resolves to the Alipay channel, it also requires the private
 * key and all three certificate byte arrays.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.common.enums.MchAppType;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

import javax.persistence.Transient;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PayMchAppConfigDto {
    private Long id;
    private String channelCode;
    private String mchId;
    private String appId;
    private String appName;
    private Integer appType;
    private String remark;
    private String appPrivateKey;

    /**
     * JPA mapping skips this name field, as it does the other two certificate names, so only the
     * certificate bytes are mapped.
     */
    @Transient
    private String appPublicCertName;
    private byte[] appPublicCert;

    @Transient
    private String alipayPublicCertName;
    private byte[] alipayPublicCert;

    @Transient
    private String alipayRootCertName;
    private byte[] alipayRootCert;

    public void validate() {
        // Guava throws IllegalArgumentException at the first failed check, so fields after it go
        // unchecked.
        Preconditions.checkArgument(StringUtils.isNotBlank(channelCode),"channelCode is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId),"mchId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(appId),"appId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(appName),"appName is null or empty");
        // Any appType for which getByType returns null is rejected here.
        Preconditions.checkArgument(Objects.nonNull(MchAppType.getByType(appType)),"appType取值为[1,2,3,4]");
        // Alipay apps additionally need the private key and all three certificates
        if (PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.equals(PayChannelCode.get(channelCode))) {
            Preconditions.checkArgument(StringUtils.isNotBlank(appPrivateKey),"appPrivateKey is null or empty");
            // Only the array's presence is checked; its bytes are not parsed here.
            Preconditions.checkArgument(Objects.nonNull(appPublicCert), "appPublicCert is  null or empty");
            Preconditions.checkArgument(Objects.nonNull(alipayPublicCert),"alipayPublicCert is  null or empty");
            Preconditions.checkArgument(Objects.nonNull(alipayRootCert),"alipayRootCert is  null or empty");
        }
    }
}
