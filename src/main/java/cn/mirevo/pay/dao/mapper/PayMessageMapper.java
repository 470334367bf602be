/*
 * Exposes only the generic SuperMapper operations for PayMessage rows.
 */
package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayMessage;
import cn.mirevo.pay.dao.plugin.SuperMapper;

public interface PayMessageMapper extends SuperMapper<PayMessage> {
}
