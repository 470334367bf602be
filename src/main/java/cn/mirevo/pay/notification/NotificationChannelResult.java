package cn.mirevo.pay.notification;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 渠道回调的处理结果
 */
@Data
@NoArgsConstructor
public class NotificationChannelResult<T> {

    /**
     * 应答渠道的内容
     */
    private String ack;

    /**
     * 状态是否变化
     */
    private boolean change;

    /**
     * 回调数据
     */
    private T data;

    /**
     * 应用id
     */
    private String appId;
}
