/*
 * Lombok @Data holder tying a corp and app to a merchant, merchant app and channel code, with an
 * Integer service-provider flag.
 */
package cn.mirevo.pay.dao.dto;

import lombok.Data;

@Data
public class PayCorpAppGroupDto {
    private String corpId;
    private String appId;
    private String mchId;
    private String mchAppId;
    private String channelCode;
    private Integer useServiceProvider;
}
