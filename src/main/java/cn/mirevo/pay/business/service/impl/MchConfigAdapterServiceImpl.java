package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.service.MchConfigAdapterService;
import cn.mirevo.pay.core.BaseCommand;

import org.springframework.stereotype.Service;

/**
 * 商户配置适配:渠道直接使用合并后的商户配置和服务商配置,无需转换
 */
@Service
public class MchConfigAdapterServiceImpl implements MchConfigAdapterService {

    @Override
    public void mchConfigAdapter(BaseCommand baseCommand) {
    }
}
