/*
 * Holds one merchant's WeChat Pay settings and serves them through the WXPayConfig accessors.
 * Lombok supplies the plain getters and setters. The explicit overrides bridge the differently
 * cased names that the base class declares, such as getAppID and getMchID. validate checks the
 * required fields once they have been filled in.
 */
package cn.mirevo.pay.channel.wechat.dto;

import cn.mirevo.pay.channel.wechat.sdk.IWXPayDomain;
import cn.mirevo.pay.channel.wechat.sdk.WXPayConfig;

import com.google.common.base.Preconditions;

import java.io.InputStream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Data
@Slf4j
public class WXPayConfigComponent extends WXPayConfig {

    private String mchId;
    private String appId;
    private String key;
    private InputStream certStream;
    /**
     * Each instance gets its own DomainInfo for api.mch.weixin.qq.com, and getDomainInfo returns
     * it unless the Lombok setter replaces it.
     */
    private IWXPayDomain.DomainInfo domainInfo = new IWXPayDomain.DomainInfo("api.mch.weixin.qq.com",true);

    public WXPayConfigComponent() {
    }

    public WXPayConfigComponent(String mchId, String appId, String key) {
        this.mchId = mchId;
        this.appId = appId;
        this.key = key;
    }

    /**
     * Blank means null, empty or whitespace only. mchId is checked before key, and appId and
     * certStream are not checked at all.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "mchId blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key is blank");
    }

    @Override
    public String getAppID() {
        return appId;
    }

    /**
     * This is in addition to Lombok's setAppId, and both spellings write the same field.
     */
    public void setAppID(String appId) {
        this.appId = appId;
    }

    @Override
    public String getMchID() {
        return mchId;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public InputStream getCertStream() {
        return certStream;
    }

    public void setCertStream(InputStream inputStream) {
        this.certStream = inputStream;
    }

    /**
     * 获取WXPayDomain, 用于多域名容灾自动切换，不使用
     */
    @Override
    protected IWXPayDomain getWXPayDomain() {
        return null;
    }

    /**
     * 获取域名，默认使用api.mch.weixin.qq.com
     */
    @Override
    protected IWXPayDomain.DomainInfo getDomainInfo() {
        return domainInfo;
    }

    @Override
    public String toString() {
        // Lists mchId, appId, certStream and domainInfo but leaves out key.
        return "WXPayConfigComponent(mchId="+this.getMchID()+", appId="+this.getAppID()+", certStream="+this.getCertStream()+", domainInfo="+this.getDomainInfo()+")";
    }


}
