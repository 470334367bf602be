package cn.mirevo.pay.dao.dto;

import cn.mirevo.pay.dao.entity.PayAppConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 业务线支付配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayAppConfigExtend extends PayAppConfig {
}
