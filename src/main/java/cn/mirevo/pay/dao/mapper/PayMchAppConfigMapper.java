package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.KeyValueDto;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for merchant app configs. queryByMchAppPair reads the mch id from the key of each
 * KeyValueDto and the channel app id from its value, so swapping them changes which rows match.
 * Empty pairs give an empty list.
 */
public interface PayMchAppConfigMapper extends SuperMapper<PayMchAppConfig> {

    /**
     * 根据渠道和渠道应用id查询商户应用配置
     *
     * @param channelCode 渠道编码
     * @param appId 渠道应用id
     * @return 商户应用配置
     */
    PayMchAppConfig queryByAppId(@Param("channelCode") String channelCode, @Param("appId") String appId);


    /**
     * 按 (商户号, 渠道应用id) 批量查询商户应用配置
     *
     * @param channelCode 渠道编码
     * @param pairs 商户号和渠道应用id，key为商户号，value为渠道应用id
     * @return 商户应用配置列表，pairs为空时返回空列表
     */
    List<PayMchAppConfig> queryByMchAppPair(@Param("channelCode") String channelCode,
                                            @Param("pairs") Collection<KeyValueDto> pairs);


    /**
     * 根据商户号和渠道应用id查询商户应用配置
     *
     * @param mchId 商户号
     * @param appId 渠道应用id
     * @return 商户应用配置
     */
    PayMchAppConfig queryByMchIdAndAppId(@Param("mchId") String mchId, @Param("appId") String appId);
}
