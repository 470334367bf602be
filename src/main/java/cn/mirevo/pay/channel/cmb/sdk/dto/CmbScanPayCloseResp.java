/*
 * Holds the bank and merchant order numbers returned when a scan-pay order is closed, alongside
 * the fields inherited from CmbBaseResp.
 */
package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

@Data
public class CmbScanPayCloseResp extends CmbBaseResp {
    private String bankOrderNo;
    private String orderNo;
    private String outOrderNum;
}
