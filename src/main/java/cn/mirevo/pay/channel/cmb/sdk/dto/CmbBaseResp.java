/*
 * Common fields of the channel's responses; unknown JSON properties are ignored during Jackson
 * binding.
 */
package cn.mirevo.pay.channel.cmb.sdk.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 招行接口返回的公共字段
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmbBaseResp {

    private String version;

    private String encoding;

    private String signMethod;

    private String sign;

    /**
     * 通信结果
     */
    private String returnCode;

    private String returnMsg;

    /**
     * 业务结果
     */
    private String respCode;

    private String respMsg;

    private String status;

    /**
     * 原始返回报文
     */
    private String rawBody;

    /**
     * Success needs both returnCode and respCode to equal SUCCESS exactly. A null or differently
     * cased value counts as failure, so a communication success with a business failure still
     * returns false.
     */
    public boolean isSuccess() {
        return "SUCCESS".equals(returnCode) && "SUCCESS".equals(respCode);
    }
}
