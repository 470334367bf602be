/*
 * Service for an app's payment channel types: condition queries go straight to the mapper, and the
 * deprecated switchDefault throws.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.dao.dto.PayAppChannelTypeCondition;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeExtend;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.manager.payapp.service.PayAppChannelTypeService;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 应用的支付能力(渠道类型)
 */
@Service
public class PayAppChannelTypeServiceImpl implements PayAppChannelTypeService {

    @Resource
    private PayAppChannelTypeMapper payAppChannelTypeMapper;

    @Override
    public List<PayAppChannelTypeExtend> queryByCondition(PayAppChannelTypeCondition condition) {
        // The condition is passed through unchanged; filtering and the extended fields come
        // entirely from the mapper query.
        return payAppChannelTypeMapper.queryByCondition(condition);
    }

    /**
     * 已废弃, 无调用方
     */
    @Override
    @Deprecated
    public void switchDefault(Set<String> appIds, PayAppChannelType payAppChannelType) {
        throw new UnsupportedOperationException("switchDefault is deprecated");
    }
}
