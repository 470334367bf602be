/*
 * Contract for reading app channel-type records that match a condition object, and for switching
 * the default channel type across several apps.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.PayAppChannelTypeCondition;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeExtend;
import cn.mirevo.pay.dao.entity.PayAppChannelType;

import java.util.List;
import java.util.Set;

public interface PayAppChannelTypeService {

    List<PayAppChannelTypeExtend> queryByCondition(PayAppChannelTypeCondition condition);

    @Deprecated
    void switchDefault(Set<String> appIds, PayAppChannelType payAppChannelType);
}
