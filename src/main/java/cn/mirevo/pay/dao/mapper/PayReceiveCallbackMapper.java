package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayReceiveCallback;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * <p>
  * 回调记录表 Mapper 接口
 * </p>
 *
 */
public interface PayReceiveCallbackMapper extends BaseMapper<PayReceiveCallback> {

}
