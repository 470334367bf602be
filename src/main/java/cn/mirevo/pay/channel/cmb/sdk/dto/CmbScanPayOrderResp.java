package cn.mirevo.pay.channel.cmb.sdk.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 招行扫码Resp
 */
@Data
public class CmbScanPayOrderResp extends CmbBaseResp {

    /**
     * 招行支付单号
     * revertedCode="ME0003"错单撤销交易成功 该字段不返回
     */
    private String bankOrderNo;

    /**
     * 银行二维码订单号 orderState= “W”时不为空
     */
    private String bankOrderId;

    /**
     * 商户交易单号
     */
    private String outOrderNum;

    /**
     * 商户订单号
     */
    private String orderNo;

    /**
     * 二维码的内容，通过二维码形式展示给用户的图片 商户可以根据此 url 内容生成二维码图片供消费者扫码
     * <br>
     * orderState=“W” 或 “S” 时
     */
    private String codeUrl;

    /**
     * 请求给微信的 url，商户可自行生成二维码 orderState=“9”时返回 若 orderState=“W”时,qrcodeurl=“”
     */
    private String qrCode;

    /**
     * 微信生成的二维码信息
     */
    private String qrCodeUrl;

    /**
     * 请求支付宝时返回 orderState=“9”时返回
     */
    private String payUrl;

    /**
     * 发起支付异常时返回 orderState=“9”时返回
     */
    private String url;

    /**
     * 发起支付异常时 orderState=”S”及 “W”且 errCode!=1111116 时返回
     */
    private String jsonRequestData;

    /**
     * Jackson reads and writes this field under the key biz_content rather than bizContent. The
     * other fields use their Java names as keys, so renaming any field changes the JSON it
     * expects.
     */
    @JsonProperty(value = "biz_content")
    private String bizContent;
}
