/*
 * Read-only contract for channel catalog data: all channels, all channel types, and one channel
 * type found by a code.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.manager.payapp.dto.PayChannel;
import cn.mirevo.pay.manager.payapp.dto.PayChannelType;

import java.util.List;

public interface PayChannelService {

    List<PayChannel> queryAllPayChannel();
    PayChannelType queryChannelTypeByChannelCode(String paymentCode);
    List<PayChannelType> queryAllPayChannelType();
}
