package cn.mirevo.pay.order;

import cn.mirevo.pay.core.BaseCommand;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 订单查询参数
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@NoArgsConstructor
public class OrderQueryCommand extends BaseCommand {

    /**
     * 系统订单
     */
    String orderNum;

    /**
     * 外部订单
     */
    String outOrderNum;

}
