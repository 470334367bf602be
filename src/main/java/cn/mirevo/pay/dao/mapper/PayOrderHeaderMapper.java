package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 业务订单头表 Mapper 接口
 * </p>
 *
 */
public interface PayOrderHeaderMapper extends SuperMapper<PayOrderHeader> {

    /**
     * 根据业务订单号查询业务订单头（一个业务订单号只有一个订单头）
     *
     * @param bizOrderNum 业务订单号
     * @return 业务订单头，不存在时为null
     */
    PayOrderHeader queryByBizOrderNum(@Param("bizOrderNum") String bizOrderNum);
}
