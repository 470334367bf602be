package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayChannelService;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 支付渠道表 Mapper 接口
 * </p>
 *
 */
public interface PayChannelServiceMapper extends SuperMapper<PayChannelService> {

    /**
     * 查询渠道的原路退款有效天数
     *
     * @param channelCode 支付渠道编码
     * @return 原路退款有效天数，渠道不存在时为null
     */
    Integer queryRefundValidGapByChannelCode(@Param("channelCode") String channelCode);
}
