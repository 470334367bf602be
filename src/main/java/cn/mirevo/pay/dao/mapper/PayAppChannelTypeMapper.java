package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayAppChannelTypeCondition;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeConfig;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeExtend;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PayAppChannelTypeMapper extends SuperMapper<PayAppChannelType> {

    /**
     * 批量新增业务线支付渠道类型
     *
     * @param list 业务线支付渠道类型
     * @return 新增条数
     */
    int batchInsert(@Param("list") List<PayAppChannelType> list);


    /**
     * 按条件查询业务线支付渠道类型（带商户号、渠道应用id）
     *
     * @param condition 查询条件，appIds为空时返回空列表
     * @return 业务线支付渠道类型列表
     */
    List<PayAppChannelTypeExtend> queryByCondition(PayAppChannelTypeCondition condition);


    /**
     * 查询业务线某渠道类型的配置（带商户配置和商户应用配置）
     * 有多条时优先取默认的
     *
     * @param appId 业务线id
     * @param channelCode 渠道编码
     * @param channelType 渠道类型
     * @return 渠道类型配置
     */
    PayAppChannelTypeConfig queryChannelTypeConfig(@Param("appId") String appId, @Param("channelCode") String channelCode,
                                                   @Param("channelType") Integer channelType);


    /**
     * 查询业务线某渠道下指定渠道类型的默认配置
     *
     * @param appId 业务线id
     * @param channelCode 渠道编码
     * @param channelTypes 渠道类型
     * @return 默认的业务线支付渠道类型列表，channelTypes为空时返回空列表
     */
    List<PayAppChannelType> queryDefaultChannelTypeConfigs(@Param("appId") String appId,
                                                           @Param("channelCode") String channelCode,
                                                           @Param("channelTypes") Collection<Integer> channelTypes);


    /**
     * 查询业务线启用的支付渠道类型
     *
     * @param appId 业务线id
     * @param channelCode 渠道编码，为空时查询全部渠道
     * @return 启用的业务线支付渠道类型列表
     */
    List<PayAppChannelTypeExtend> queryEnableChannelType(@Param("appId") String appId,
                                                         @Param("channelCode") String channelCode);
}
