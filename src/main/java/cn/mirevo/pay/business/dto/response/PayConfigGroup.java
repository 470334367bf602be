/*
 * Carries merchant, app and channel identifiers for one configuration group, nesting its
 * PayChannelItem entries in abilityList.
 */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class PayConfigGroup implements Serializable {

    private String corpId;
    private String appId;
    private String mchId;
    private String mchAppId;
    private String payChannelServiceName;
    private String payChannelCode;
    private String mchName;
    private Integer useServiceProvider;
    private List<PayChannelItem> abilityList;

    public void setUseServiceProvider(Integer useServiceProvider) {
        this.useServiceProvider = useServiceProvider;
    }

}
