/*
 * Carries an uploaded payment certificate's raw bytes with its channel, owning business id, file
 * name and certificate business type.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.common.enums.CertBizType;

import lombok.Data;

/**
 * 上传的支付证书(对应pay_cert一行)
 */
@Data
public class UploadPayCertDto {
    /**
     * 证书内容
     */
    private byte[] certBytes;

    private String channelCode;

    /**
     * 微信: mchId; 支付宝: appId
     */
    private String bizId;

    private String fileName;

    private CertBizType bizType;
}
