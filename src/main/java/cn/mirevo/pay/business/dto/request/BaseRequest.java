package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务线请求的公共参数
 */
@Data
public class BaseRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 业务线密钥,与签名至少有一个
     */
    private String secret;

    /**
     * 签名
     */
    private String sign;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * Subclasses run these shared checks first. Only corpId and requestId must be non-blank,
     * otherwise Guava throws IllegalArgumentException. secret and sign are not checked here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(requestId), "requestId不能为空");
    }
}
