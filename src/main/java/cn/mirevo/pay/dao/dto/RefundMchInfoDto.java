/*
 * Pairs a refund serial number with a merchant ID and name; Lombok @Data supplies the accessors.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

@Data
public class RefundMchInfoDto {
    private String refundSerialNo;
    private String mchId;
    private String mchName;
}
