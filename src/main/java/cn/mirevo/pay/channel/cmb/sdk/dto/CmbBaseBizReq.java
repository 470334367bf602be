package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 招行请求biz_content的公共字段
 */
@Data
public class CmbBaseBizReq {

    /**
     * 商户号
     */
    private String merId;

    /**
     * 收银员
     */
    private String userId;
}
