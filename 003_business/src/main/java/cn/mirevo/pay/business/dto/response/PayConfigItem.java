package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
@Deprecated
public class PayConfigItem implements Serializable {
    /**
     * 通道配置项编号
     */
    private String num;
    private String payAppId;
    private String payChannelServiceName;
    private String payChannelCode;
    private Integer payChannelType;
    private String appId;
    private String mchName;
    private String mchId;
    private Integer enable;
    private Date createTime;
    private Date updateTime;
}
