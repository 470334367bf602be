package cn.mirevo.pay.order;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 订单取消结果
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
public class OrderCancelChannelResult<T> extends OrderChannelResult {

    /**
     * 是否支持取消
     */
    private boolean isSupport = true;

}
