package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for corp to business line links. A corp can have several app ids. The single-value
 * queries take the first one in sort order, so the pick is not fixed.
 */
public interface PayCorpAppMapper extends SuperMapper<PayCorpApp> {

    /**
     * 根据企业id查询业务线id
     * 一个企业有多个业务线时，取排序后的第一个业务线id
     *
     * @param corpId 企业id
     * @return 业务线id，不存在时返回null
     */
    String queryAppIdByCorpId(@Param("corpId") String corpId);


    /**
     * 根据企业id查询企业的全部业务线id
     *
     * @param corpId 企业id
     * @return 业务线id集合
     */
    Set<String> queryAppIdsByCorpId(@Param("corpId") String corpId);


    /**
     * 根据企业id查询企业与业务线的关系
     * 一个企业有多个业务线时，取业务线id排序后的第一条
     *
     * @param corpId 企业id
     * @return 企业与业务线的关系，不存在时返回null
     */
    PayCorpApp queryByCorpId(@Param("corpId") String corpId);
}
