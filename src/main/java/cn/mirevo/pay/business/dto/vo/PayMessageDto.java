package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 推送给业务线的消息
 */
@Data
public class PayMessageDto implements Serializable {

    /**
     * msgType selects a PayMessageType value, and body holds the matching content serialised as
     * JSON.
     */
    private String appId;

    /**
     * 消息类型 {@link cn.mirevo.pay.business.enums.PayMessageType}
     */
    private Integer msgType;

    private String bizOrderNum;

    private String orderNum;

    private String bizRefundNum;

    private String bizTransNum;

    /**
     * 消息内容(json)
     */
    private String body;
}
