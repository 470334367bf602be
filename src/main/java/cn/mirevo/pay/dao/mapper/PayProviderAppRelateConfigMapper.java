package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

public interface PayProviderAppRelateConfigMapper extends BaseMapper<PayProviderAppRelateConfig> {

    /**
     * 查询关联关系
     *
     * @param channelCode 渠道
     * @param providerMchConfigId 服务商主体id
     * @param providerMchAppConfigId 服务商应用id
     * @param mchConfigId 商户主体id
     * @param mchAppConfigId 商户应用id
     * @return 关联关系数据
     */
    PayProviderAppRelateConfig queryOne(@Param("channelCode") String channelCode,
                                        @Param("providerMchConfigId") Long providerMchConfigId,
                                        @Param("providerMchAppConfigId") Long providerMchAppConfigId,
                                        @Param("mchConfigId") Long mchConfigId,
                                        @Param("mchAppConfigId") Long mchAppConfigId);
}
