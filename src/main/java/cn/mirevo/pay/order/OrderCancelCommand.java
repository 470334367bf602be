package cn.mirevo.pay.order;

import cn.mirevo.pay.core.BaseCommand;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 订单取消命令
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@NoArgsConstructor
public class OrderCancelCommand extends BaseCommand {

    /**
     * 系统订单
     */
    private String orderNum;

    /**
     * 外部订单
     */
    private String outOrderNum;

}
