package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.AppConfigMchDto;
import cn.mirevo.pay.dao.dto.PayAppConfigExtend;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * simpleQuery and countQuery take Object, so nothing checks the argument type when compiling. Pass
 * the same query object to both, or the total no longer matches the page. queryByNum also returns
 * deleted rows.
 */
public interface PayAppConfigMapper extends SuperMapper<PayAppConfig> {

    /**
     * 根据编号查询业务线支付配置
     * 包含已删除的数据，是否删除由调用方判断
     *
     * @param num 编号
     * @return 业务线支付配置
     */
    PayAppConfigExtend queryByNum(@Param("num") String num);


    /**
     * 查询业务线某渠道下全部配置的商户号和服务商商户号
     *
     * @param appId 业务线id
     * @param channelCode 渠道编码
     * @return 商户号和服务商商户号列表
     */
    List<AppConfigMchDto> queryAllAppConfigMch(@Param("appId") String appId, @Param("channelCode") String channelCode);


    /**
     * 查询业务线支付配置列表
     * 参数为 cn.mirevo.pay.manager.payapp.dto.PayAppConfigQuery（appId、channelCode、pageDto）
     *
     * @param query 查询条件
     * @return 业务线支付配置列表
     */
    List<PayAppConfig> simpleQuery(Object query);


    /**
     * 同条件查询的总个数（用于分页）
     *
     * @param query 查询条件，同simpleQuery
     * @return 总个数
     */
    Integer countQuery(Object query);


    /**
     * 根据业务线id、渠道和商户配置编号查询业务线支付配置
     *
     * @param appId 业务线id
     * @param channelCode 渠道编码
     * @param mchConfigNum 商户配置编号
     * @return 业务线支付配置
     */
    PayAppConfig queryChannelCodeConfigByAppId(@Param("appId") String appId, @Param("channelCode") String channelCode,
                                               @Param("mchConfigNum") String mchConfigNum);
}
