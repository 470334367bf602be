package cn.mirevo.pay.dao.dto;

import lombok.Data;

/**
 * 业务线查询条件
 */
@Data
public class PayAppQuery {
}
