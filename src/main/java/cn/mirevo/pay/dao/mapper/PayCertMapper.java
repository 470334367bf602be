/*
 * Exposes only the generic SuperMapper operations for PayCert rows.
 */
package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.plugin.SuperMapper;

public interface PayCertMapper extends SuperMapper<PayCert> {
}
