package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for merchant configs. queryChannelConfigByMchId includes deleted rows and prefers
 * undeleted, then newest, because its caller restores deleted configs.
 * queryChannelConfigByMchIdAndAppId takes (appId, mchId) in that order, despite its name. Every
 * batch query returns an empty list for an empty collection.
 */
public interface PayMchConfigMapper extends SuperMapper<PayMchConfig> {

    /**
     * 根据id批量查询商户配置
     *
     * @param ids 商户配置id
     * @return 商户配置列表，ids为空时返回空列表
     */
    List<PayMchConfig> queryByIds(@Param("ids") Collection<Long> ids);


    /**
     * 根据商户号批量查询商户配置
     *
     * @param mchIds 商户号
     * @return 商户配置列表，mchIds为空时返回空列表
     */
    List<PayMchConfig> queryByMchIds(@Param("mchIds") Collection<String> mchIds);


    /**
     * 根据编号批量查询商户配置
     *
     * @param nums 商户配置编号
     * @return 商户配置列表，nums为空时返回空列表
     */
    List<PayMchConfig> queryByNums(@Param("nums") Collection<String> nums);


    /**
     * 根据编号查询商户配置
     *
     * @param num 商户配置编号
     * @return 商户配置
     */
    PayMchConfig queryByNum(@Param("num") String num);


    /**
     * 根据商户号查询商户配置
     * 包含已删除的数据（调用方会恢复已删除的商户配置），有多条时优先取未删除的、最新的一条
     *
     * @param mchId 商户号
     * @return 商户配置
     */
    PayMchConfig queryChannelConfigByMchId(@Param("mchId") String mchId);


    /**
     * 根据业务线id和商户号查询商户配置
     * 注意：参数顺序为 (appId, mchId)，与调用方一致
     *
     * @param appId 所属业务线id（belong_to_app_id）
     * @param mchId 商户号
     * @return 商户配置
     */
    PayMchConfig queryChannelConfigByMchIdAndAppId(@Param("appId") String appId, @Param("mchId") String mchId);


    /**
     * 按 (所属业务线id, 商户号) 批量查询商户配置
     *
     * @param list 查询条件，取每个元素的belongToAppId和mchId
     * @return 商户配置列表，list为空时返回空列表
     */
    List<PayMchConfig> queryList(@Param("list") List<PayMchConfig> list);


    /**
     * 根据业务线id和商户名称查询商户号
     *
     * @param appIds 所属业务线id
     * @param name 商户名称
     * @return 商户号列表（去重），appIds为空时返回空列表
     */
    List<String> queryMchIdsByAppIdsAndName(@Param("appIds") Collection<String> appIds, @Param("name") String name);


    /**
     * 根据业务线id、商户号和渠道查询商户配置
     *
     * @param appId 所属业务线id
     * @param mchId 商户号
     * @param channelCode 渠道编码
     * @return 商户配置
     */
    PayMchConfig queryByAppIdAndMchId(@Param("appId") String appId, @Param("mchId") String mchId,
                                      @Param("channelCode") String channelCode);
}
