package cn.mirevo.pay.business.dto.response;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * 下单结果
 */
@Data
@Builder
public class OrderData implements Serializable {

    /**
     * Instances come from the generated builder. Any field left unset stays null.
     */
    private String orderNum;

    private String outOrderNum;

    private String bizOrderNum;

    /**
     * 跳转链接
     */
    private String jumpUrl;

    /**
     * 渠道返回的数据
     */
    private Map<String, Object> extraData;
}
