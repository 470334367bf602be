package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 修改商户支付配置入参
 */
@Data
public class PayConfigModReq extends PayConfigBaseReq implements Serializable {

    /**
     * 支付配置编号(pay_corp_app_channel.num)
     */
    private String num;

    /**
     * 商户号(仅招商银行可修改, 即merId)
     */
    private String mchId;

    /**
     * 商户应用的appId(仅招商银行可修改)
     */
    private String appId;

    /**
     * 商户名称
     */
    private String mchName;

    /**
     * 微信: 商户key; 支付宝: appAuthToken
     */
    private String secret;

    private String appSecret;

    private String privateKey;

    private String cmbPublicKey;

    private String subMerId;

    private String subStoreId;

    private String userId;

    private String termId;

    private String wechatSid;

    private String alipaySid;

    /**
     * 支付宝: 应用私钥
     */
    private String alipayAppPrivateKey;

    /**
     * 操作人
     */
    private Long operatorId;

    /**
     * 证书(base64)
     */
    private List<PayCertBase64Dto> payCerts;

    /**
     * @param payChannelType 该配置的支付渠道类型
     * @param mchAppId 该配置的商户应用appId
     */
    public void validate(Integer payChannelType, String mchAppId) {
        // This overloads the inherited no-arg validate(), which checks only the base fields. The
        // channel type and current appId come from the stored configuration, so the caller must
        // load it before validating.
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num 不能为空");
        PayChannelType channelType = PayChannelType.get(payChannelType);
        Preconditions.checkArgument(Objects.nonNull(channelType), "支付配置的渠道类型不存在");
        if (CollectionUtils.isNotEmpty(payCerts)) {
            for (PayCertBase64Dto payCert : payCerts) {
                Preconditions.checkArgument(Objects.nonNull(payCert), "payCerts有元素为空");
                payCert.validate();
            }
        }

        PayChannelCode channelCode = PayChannelCode.get(channelType.getServiceCode());
        if (!Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_CMB)) {
            // Only CMB may change appId. On other channels, a blank appId or one equal to the
            // stored mchAppId passes.
            Preconditions.checkArgument(StringUtils.isBlank(appId) || Objects.equals(appId, mchAppId),
                "appId不可修改");
        }
        if (Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_WEIXIN)) {
            // Unlike add, modify does not require WeChat certificates, only the key.
            Preconditions.checkArgument(StringUtils.isNotBlank(secret), "在微信支付渠道下,key不能为空");
        } else if (Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(alipayAppPrivateKey), "在支付宝支付渠道下,应用私钥不能为空");
            // Alipay must resend all three certificates on every modify, with the same rules as on
            // add.
            PayConfigAddReq.checkAlipayCerts(payCerts);
        }
    }

    /**
     * 支付宝应用公钥证书文件名, 非支付宝渠道返回null
     */
    public String findAlipayAppCert(Integer payChannelType) {
        // Returns null for an unknown type or any non-Alipay channel, so callers can skip
        // certificate handling.
        PayChannelType channelType = PayChannelType.get(payChannelType);
        if (Objects.isNull(channelType)
            || !Objects.equals(channelType.getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue())) {
            return null;
        }
        return PayConfigAddReq.findAlipayAppCert(payCerts);
    }
}
