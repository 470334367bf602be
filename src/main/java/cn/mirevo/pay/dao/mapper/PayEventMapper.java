package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 审核事件表 Mapper 接口
 * </p>
 *
 */
public interface PayEventMapper extends SuperMapper<PayEvent> {

    /**
     * 批量新增事件，新增后把生成的主键回填到列表中的每个事件
     *
     * @param payEvents 事件列表，为空时不新增
     * @return 新增条数
     */
    int batchInsert(@Param("list") List<PayEvent> payEvents);
}
