/*
 * Adds one MyBatis query to the SuperMapper base, which fetches a PayApp by its appId.
 */
package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import org.apache.ibatis.annotations.Param;

public interface PayAppMapper extends SuperMapper<PayApp> {

    /**
     * 根据业务线id查询业务线
     * 包含已删除的数据，是否删除由调用方判断（调用方会恢复已删除的业务线）
     *
     * @param appId 业务线id
     * @return 业务线，不存在时返回null
     */
    PayApp queryByAppId(@Param("appId") String appId);
}
