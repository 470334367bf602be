/*
 * Mapper for PayConfigGroupExt rows that adds a condition-driven query and a bulk insert to
 * SuperMapper's generic operations. The bulk insert binds its list under the parameter name list,
 * which its SQL mapping refers to.
 */
package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayConfigGroupExtCondition;
import cn.mirevo.pay.dao.entity.PayConfigGroupExt;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PayConfigGroupExtMapper extends SuperMapper<PayConfigGroupExt> {

    /**
     * 按条件查询支付配置组的线下渠道
     *
     * @param condition 查询条件
     * @return 支付配置组的线下渠道列表
     */
    List<PayConfigGroupExt> query(PayConfigGroupExtCondition condition);


    /**
     * 批量新增支付配置组的线下渠道
     *
     * @param list 支付配置组的线下渠道
     * @return 新增条数
     */
    int batchInsert(@Param("list") List<PayConfigGroupExt> list);
}
