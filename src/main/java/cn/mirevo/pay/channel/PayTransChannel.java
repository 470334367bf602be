package cn.mirevo.pay.channel;

import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.trans.TransDelegate;

/**
 * 转账渠道接口
 */
public interface PayTransChannel extends TransDelegate {

    /**
     * 获取转账渠道类型
     * @return 渠道类型
     */
    PayTransChannelType getTransChannelType();

    /**
     * 初始化
     */
    void init();
}
