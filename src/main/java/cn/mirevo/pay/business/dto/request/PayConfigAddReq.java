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
 * 新增商户支付配置入参
 */
@Data
public class PayConfigAddReq extends PayConfigBaseReq implements Serializable {

    /**
     * 支付宝公钥证书文件名(固定)
     */
    public static final String ALIPAY_PUBLIC_CERT_NAME = "alipayCertPublicKey_RSA2.crt";

    /**
     * 支付宝根证书文件名(固定)
     */
    public static final String ALIPAY_ROOT_CERT_NAME = "alipayRootCert.crt";

    /**
     * 商户号(招商银行为merId)
     */
    private String mchId;

    /**
     * 商户应用的appId(微信公众号/小程序appId, 支付宝应用appId, 招商银行appId)
     */
    private String appId;

    /**
     * 商户名称
     */
    private String mchName;

    /**
     * 业务线名称(企业首次接入时创建应用使用)
     */
    private String businessName;

    /**
     * 微信: 商户key; 支付宝: appAuthToken
     */
    private String secret;

    /**
     * 招商银行: appSecret
     */
    private String appSecret;

    /**
     * 招商银行: 商户私钥
     */
    private String privateKey;

    /**
     * 招商银行: 招行公钥
     */
    private String cmbPublicKey;

    /**
     * 招商银行: 经营商户号
     */
    private String subMerId;

    /**
     * 招商银行: 门店号
     */
    private String subStoreId;

    /**
     * 招商银行: 收银员
     */
    private String userId;

    /**
     * 招商银行: 终端号
     */
    private String termId;

    /**
     * 招商银行: 微信子商户号
     */
    private String wechatSid;

    /**
     * 招商银行: 支付宝子商户号
     */
    private String alipaySid;

    /**
     * 支付宝: 应用私钥
     */
    private String alipayAppPrivateKey;

    /**
     * 支付渠道类型 {@link PayChannelType}
     */
    private Integer payChannelType;

    /**
     * 操作人
     */
    private Long operatorId;

    /**
     * 证书(base64), 微信: 商户证书; 支付宝: 应用公钥证书、支付宝公钥证书、支付宝根证书
     */
    private List<PayCertBase64Dto> payCerts;

    /**
     * Order matters here. The channel type is checked before getServiceCode() is used below, and
     * each certificate is validated before the channel rules count them.
     */
    @Override
    public void validate() {
        super.validate();
        // get returns null for a null or unknown payChannelType. The next check rejects that case
        // and also the offline channel.
        PayChannelType channelType = PayChannelType.get(payChannelType);
        Preconditions.checkArgument(Objects.nonNull(channelType)
                && !Objects.equals(channelType.getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()),
            "payChannelType不能为空,且必须为微信、支付宝或招商银行的支付渠道类型");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "mchId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchName) && StringUtils.length(mchName) <= 64,
            "mchName不能为空,且长度不超过64");
        // Certificates are optional at this point. A null element fails here instead of throwing
        // inside validate().
        if (CollectionUtils.isNotEmpty(payCerts)) {
            for (PayCertBase64Dto payCert : payCerts) {
                Preconditions.checkArgument(Objects.nonNull(payCert), "payCerts有元素为空");
                payCert.validate();
            }
        }

        // A service code that matches none of the three branches below adds no further checks.
        PayChannelCode channelCode = PayChannelCode.get(channelType.getServiceCode());
        if (Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_WEIXIN)) {
            // 验证微信的配置
            Preconditions.checkArgument(StringUtils.isNotBlank(secret), "在微信支付渠道下,key不能为空");
            // WeChat needs at least one certificate. The count and the file names are not checked.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(payCerts), "在微信支付渠道下,商户证书不能为空");
        } else if (Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY)) {
            // 验证支付宝的配置: 应用私钥和3个证书
            Preconditions.checkArgument(StringUtils.isNotBlank(alipayAppPrivateKey), "在支付宝支付渠道下,应用私钥不能为空");
            checkAlipayCerts(payCerts);
        } else if (Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_CMB)) {
            // 验证招商的配置
            Preconditions.checkArgument(StringUtils.isNotBlank(appSecret), "在招商支付渠道下,appSecret不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(privateKey), "在招商支付渠道下,privateKey不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(cmbPublicKey), "在招商支付渠道下,cmbPublicKey不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(subMerId), "在招商支付渠道下,经营商户号subMerId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(subStoreId), "在招商支付渠道下,门店号subStoreId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(userId), "在招商支付渠道下,收银员userId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(termId), "在招商支付渠道下,终端号termId不能为空");
        }
    }

    /**
     * 支付宝证书: 3个, 其中公钥证书和根证书的文件名固定, 另一个为应用公钥证书
     */
    static void checkAlipayCerts(List<PayCertBase64Dto> payCerts) {
        // Exactly three certificates are needed: the two fixed names plus one other. size() of a
        // null list is 0, so null fails here before stream() runs. Example: [public, root,
        // app.crt] passes. [public, public, root] has size 3 but fails the app-certificate check,
        // because no third name is found.
        Preconditions.checkArgument(CollectionUtils.size(payCerts) == 3, "支付宝证书文件有3个，请确认");
        Preconditions.checkArgument(payCerts.stream().anyMatch(c -> ALIPAY_PUBLIC_CERT_NAME.equals(c.getCertName())),
            "支付宝公钥证书文件名须为" + ALIPAY_PUBLIC_CERT_NAME);
        Preconditions.checkArgument(payCerts.stream().anyMatch(c -> ALIPAY_ROOT_CERT_NAME.equals(c.getCertName())),
            "支付宝根证书文件名须为" + ALIPAY_ROOT_CERT_NAME);
        Preconditions.checkArgument(StringUtils.isNotBlank(findAlipayAppCert(payCerts)), "支付宝应用公钥证书不能为空");
    }

    /**
     * 在上传的证书中找到支付宝应用公钥证书的文件名(除支付宝公钥证书和根证书外的那个)
     */
    static String findAlipayAppCert(List<PayCertBase64Dto> payCerts) {
        // Returns null for a null or empty list. checkAlipayCerts treats that as a missing
        // application certificate.
        if (CollectionUtils.isEmpty(payCerts)) {
            return null;
        }
        // Gives the first non-blank name that is neither fixed name. Null elements and blank names
        // are skipped.
        return payCerts.stream()
            .filter(Objects::nonNull)
            .map(PayCertBase64Dto::getCertName)
            .filter(name -> StringUtils.isNotBlank(name)
                && !ALIPAY_PUBLIC_CERT_NAME.equals(name) && !ALIPAY_ROOT_CERT_NAME.equals(name))
            .findFirst().orElse(null);
    }

    /**
     * 支付宝应用公钥证书文件名
     */
    public String findAlipayAppCert() {
        return findAlipayAppCert(payCerts);
    }
}
