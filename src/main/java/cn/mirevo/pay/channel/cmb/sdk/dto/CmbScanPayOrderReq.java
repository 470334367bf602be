package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 招行扫码发起支付req
 */
@Data
public class CmbScanPayOrderReq extends CmbBaseBizReq {
    /**
     * 商户订单号
     */
    private String orderId;

    /**
     * 异步回调地址
     */
    private String notifyUrl;


    /**
     * 交易金额，单位为：分
     */
    private String txnAmt;

    /**
     * 商品描述
     */
    private String body;

    /**
     * 交易场景 J/B/Q
     */
    private String tradeScene;

    /**
     * 交易类型 NATIVE
     */
    private String tradeType;

    /**
     * 商户终端编号 QR 码被扫才必输
     */
    private String termId;

    /**
     * 支付授权码 被扫必输
     */
    private String authCode;

    /**
     * 币种，不填默认 156-人民币
     */
    private String currencyCode;

    /**
     * 二维码过期时间 以分钟数为单位
     */
    private String payValidTime;

    /**
     * 扩展信息
     */
    private String mchReserved;

    /**
     * 终端信息 轻量 SDK
     * <p>json</p>
     * <pre>{@code
     *         “bundleId”:” ”, // OS 的 URLScheme
     *         “packageName”:” ” // Android 的应用包名
     *         “mchReserved”:” ” // 可不传。扩展信息
     * }</pre>
     */
    private String terminalInfo;

    /**
     * 分账信息
     * 若需要分账交易时填写。否则不填
     * <p>json</p>
     * <pre>{@code
     *[{
     *       “fenzhangOutorderId”:” ”,
     *       “companyId”:” ”,
     *       “fenzhangTxnAmt”:” ”,
     *       “fenzhangIsGoods”:” ”,
     *       “fenzhangGoodsInfo”:” ”,
     *       “fenzhangCurrencyCode”:” ”
     *         },...]
     * }</pre>
     */
    private String subOrderList;
}
