/*
 * Carries one merchant's payment-channel configuration, with Lombok generating getters and
 * setters, and checks it through two methods. Both methods run the same common checks, then branch
 * on the channel code to WeChat or CMB rules. validateUpdate differs from validate only in not
 * requiring the WeChat certificate bytes. Every check throws IllegalArgumentException with its
 * message at the first rule that fails.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.common.enums.MchType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.persistence.Transient;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PayMchConfigDto {

    /**
     * 编号
     */
    private String num;


    private String channelCode;


    private String mchName;


    private Integer mchType;


    private String mchId;


    private String key;


    @Transient
    private String fileName;


    /**
     * validate requires these certificate bytes to be non-null for WeChat, but validateUpdate does
     * not, so they may be null after an update check.
     */
    private byte[] weixinCert;


    private String appId;


    private String appSecret;


    private String privateKey;


    private String cmbPublicKey;


    private String subMerId;


    private String subStoreId;


    private String userId;


    private String termId;

    /**
     * Neither validation method checks wechatSid or alipaySid, so they may be null on any channel.
     */
    private String wechatSid;

    private String alipaySid;

    /**
     * Null, empty or whitespace-only values all fail the isNotBlank checks. channelCode is checked
     * before the branch below uses it to choose the channel rules.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "mchId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(channelCode), "channelCode is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchName), "mchName is null or empty");
        // The null check runs first, so getByType never gets a null Integer. A value that
        // getByType does not recognize returns null and fails here.
        Preconditions.checkArgument(Objects.nonNull(mchType) && MchType.getByType(mchType) != null, "mchType不能为空,且必须为0或1");

        // 验证微信的配置
        if (Objects.equals(PayChannelCode.get(channelCode), PayChannelCode.PAY_CHANNEL_CODE_WEIXIN)) {
            // This branch runs only when channelCode resolves to the WeChat constant. A code
            // matching neither WeChat nor CMB skips both branches, so only the common checks
            // apply.
            Preconditions.checkArgument(StringUtils.isNotBlank(key), "在微信支付渠道下,key不能为空");
            Preconditions.checkArgument(Objects.nonNull(weixinCert), "在微信支付渠道下,商户证书不能为空");
        } else if(Objects.equals(PayChannelCode.get(channelCode), PayChannelCode.PAY_CHANNEL_CODE_CMB)) {
            // 验证招商的配置
            Preconditions.checkArgument(StringUtils.isNotBlank(appId), "在招商支付渠道下,appId不能为空");
            // The CMB credentials are checked in order, and the first blank one throws, so the
            // message names only that field even if later ones are also blank.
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
     * Applies the same common and CMB rules as validate, but for WeChat it requires only the key.
     */
    public void validateUpdate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "mchId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(channelCode), "channelCode is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchName), "mchName is null or empty");
        Preconditions.checkArgument(Objects.nonNull(mchType) && MchType.getByType(mchType) != null, "mchType不能为空,且必须为0或1");

        // 验证微信的配置
        if (Objects.equals(PayChannelCode.get(channelCode), PayChannelCode.PAY_CHANNEL_CODE_WEIXIN)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(key), "在微信支付渠道下,key不能为空");
        } else if(Objects.equals(PayChannelCode.get(channelCode), PayChannelCode.PAY_CHANNEL_CODE_CMB)) {
            // 验证招商的配置
            Preconditions.checkArgument(StringUtils.isNotBlank(appId), "在招商支付渠道下,appId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(appSecret), "在招商支付渠道下,appSecret不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(privateKey), "在招商支付渠道下,privateKey不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(cmbPublicKey), "在招商支付渠道下,cmbPublicKey不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(subMerId), "在招商支付渠道下,经营商户号subMerId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(subStoreId), "在招商支付渠道下,门店号subStoreId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(userId), "在招商支付渠道下,收银员userId不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(termId), "在招商支付渠道下,终端号termId不能为空");
        }
    }

}
