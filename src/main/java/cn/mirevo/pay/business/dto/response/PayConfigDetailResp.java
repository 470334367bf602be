package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;

/**
 * 商户支付配置详情
 */
@Data
public class PayConfigDetailResp implements Serializable {
    /**
     * 支付配置编号
     */
    private String num;
    private Integer payChannelType;
    private String mchId;
    private String mchName;
    private String appId;
    /**
     * The fields from appSecret to alipaySid mirror the CMB settings accepted by PayConfigAddReq.
     */
    private String appSecret;
    private String privateKey;
    private String cmbPublicKey;
    private String subMerId;
    private String subStoreId;
    private String userId;
    private String termId;
    private String wechatSid;
    private String alipaySid;
}
