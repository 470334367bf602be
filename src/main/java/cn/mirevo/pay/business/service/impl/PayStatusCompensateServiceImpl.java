/*
 * Reconciles stored payment orders, refunds and transfers with the status reported by the payment
 * channel, and publishes a status-change event when the two differ. Each compensate method
 * resolves a channel from the context and gathers merchant and provider configuration. It then
 * builds a query command, each with a fresh random request id, passed through the merchant config
 * adapter. It queries the channel and compares the returned status value with the stored one.
 * Order paths merge configuration in getFinalConfig, the refund path reads it from the order DAO,
 * and the transfer path loads a combined config by service code and app id.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.MchConfigAdapterService;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.channel.PayChannel;
import cn.mirevo.pay.channel.PayTransChannel;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayProviderAppRelateConfigMapper;
import cn.mirevo.pay.dao.servicedao.PayOrderServiceDao;
import cn.mirevo.pay.dao.servicedao.PayRefundServiceDao;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;
import cn.mirevo.pay.order.OrderQueryChannelResult;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundQueryChannelResult;
import cn.mirevo.pay.refund.RefundQueryCommand;
import cn.mirevo.pay.trans.TransQueryChannelResult;
import cn.mirevo.pay.trans.TransQueryCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 状态补偿服务实现
 */
@Component
public class PayStatusCompensateServiceImpl implements PayStatusCompensateService {
    private static final Logger log = LoggerFactory.getLogger(PayStatusCompensateServiceImpl.class);
    /**
     * Resolves a PayChannel by an order's channel type and a PayTransChannel by a transfer's type.
     */
    @Resource
    private PayChannelContext context;
    @Resource
    private PayOrderServiceDao payOrderServiceDao;
    @Resource
    private PayRefundServiceDao payRefundServiceDao;
    @Resource
    private PayEventPublisher payEventPublisher;
    /**
     * Same DAO type as payOrderServiceDao; only compensateTrans reads it, to load the combined
     * transfer config.
     */
    @Resource
    private PayOrderServiceDao payOrderDao;
    /**
     * All three command builders call this last, after every id and config field is set, so it
     * receives a fully populated command.
     */
    @Autowired
    private MchConfigAdapterService mchConfigAdapterService;

    /**
     * This mapper and the next two are read only by getFinalConfig.
     */
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;

    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;

    @Autowired
    private PayProviderAppRelateConfigMapper payProviderAppRelateConfigMapper;

    /**
     * Publishes an order event only when the channel query reports success and its status value
     * differs from the stored status. A null result or null status ends the call with a warning,
     * and an unsuccessful query is only logged. For example, stored status A and channel status B
     * with success true gives an event with pre A and post B, while channel status A publishes
     * nothing.
     */
    @Override
    public void compensateOrder(PayOrder payOrder) {
        // 补偿流程
        // 1. 获取相关的配置等信息
        // 2. 进行补偿
        //      2.1 获取支付渠道
        PayChannel channel = context.getChannel(payOrder.getChannelType());
        //      2.2 获取最终的配置信息
        FinalConfig result = getFinalConfig(payOrder);
        // 3. 进行订单请求查询
        OrderQueryChannelResult orderQueryChannelResult = channel.queryOrder(buildOrderQueryCommand(payOrder, result));
        // The status is dereferenced below through getValue, so a missing status must stop the
        // call here, just like a missing result.
        if (Objects.isNull(orderQueryChannelResult) || Objects.isNull(orderQueryChannelResult.getOrderStatus())) {
            log.warn("orderQueryChannelResult is null, payOrder={},orderQueryChannelResult={}",
                payOrder, orderQueryChannelResult);
            return;
        }
        // 4. 判断查询的结果是否跟当前的订单状态一致
        // 一致前提下，无需处理
        // 不一致前提下，发布状态变更事件
        if (orderQueryChannelResult.isSuccess()) {
            if (ObjectUtils.notEqual(orderQueryChannelResult.getOrderStatus().getValue(), payOrder.getStatus())) {
                log.info("订单状态补偿 {} 表状态是{} 第三方状态为{}", payOrder.getOrderNum()
                    , OrderStatus.get(payOrder.getStatus()), orderQueryChannelResult.getOrderStatus());
                // The paid amount and success date are taken from the channel result, not from the
                // stored order.
                OrderCallBackData orderCallBackData = OrderCallBackData.builder()
                    .preOrderStatus(OrderStatus.get(payOrder.getStatus()))
                    .postOrderStatus(orderQueryChannelResult.getOrderStatus())
                    .orderNum(orderQueryChannelResult.getOutOrderNum())
                    .outOrderNum(orderQueryChannelResult.getOutOrderNum())
                    .paidAmount(orderQueryChannelResult.getTotalAmount())
                    .orderNum(payOrder.getOrderNum())
                    .succDate(orderQueryChannelResult.getSuccessDate()).build();
                payEventPublisher.publish(orderCallBackData);
            }
        } else {
            log.warn("order not pay success, orderNum={}", payOrder.getOrderNum());
        }
    }

    /**
     * Unlike compensateOrder, ignores the channel's success flag and can publish only a transition
     * to CLOSED. Any other final status ends the call silently. It uses the same config merge and
     * command builder as compensateOrder.
     */
    @Override
    public void compensateCloseOrder(PayOrder payOrder) {
        // 补偿流程
        // 1. 获取相关的配置等信息
        // 2. 进行补偿
        //      2.1 获取支付渠道
        PayChannel channel = context.getChannel(payOrder.getChannelType());
        //      2.2 获取最终的配置信息
        FinalConfig result = getFinalConfig(payOrder);
        // 3. 进行订单关闭查询
        OrderQueryChannelResult orderQueryChannelResult = channel.queryOrder(buildOrderQueryCommand(payOrder, result));
        if (Objects.isNull(orderQueryChannelResult) || Objects.isNull(orderQueryChannelResult.getOrderStatus())) {
            log.warn("orderQueryChannelResult is null, payOrder={},orderQueryChannelResult={}",
                payOrder, orderQueryChannelResult);
            return;
        }
        // 4. 判断查询的结果是否跟当前的订单状态一致
        // 一致前提下，无需处理
        // 不一致前提下，发布状态变更事件
        //      创建超过10分钟仍未支付的订单作为已关闭处理
        if (Objects.equals(orderQueryChannelResult.getOrderStatus(), OrderStatus.UNPAID)) {
            // The threshold is now minus ten minutes. For example, at 10:15 the threshold is
            // 10:05: an order created at 10:00 is treated as closed, while one created at 10:08
            // stays UNPAID and returns below.
            if (payOrder.getCreateTime().isBefore(LocalDateTime.now().plusMinutes(-10))) {
                // The channel result itself is mutated, so the checks below and the event's
                // postOrderStatus see CLOSED.
                orderQueryChannelResult.setOrderStatus(OrderStatus.CLOSED);
            }
        }
        // Only a CLOSED status, whether reported by the channel or derived above, can lead to an
        // event.
        if (!Objects.equals(orderQueryChannelResult.getOrderStatus(), OrderStatus.CLOSED)) {
            return;
        }
        // When the stored status already equals CLOSED's value nothing is published, so repeated
        // runs on a closed order do nothing.
        if (ObjectUtils.notEqual(orderQueryChannelResult.getOrderStatus().getValue(), payOrder.getStatus())) {
            log.info("订单状态补偿 {} 表状态是{} 第三方状态为{}", payOrder.getOrderNum()
                , OrderStatus.get(payOrder.getStatus()), orderQueryChannelResult.getOrderStatus());
            // No success date is set on this event, unlike the paid-order event.
            OrderCallBackData orderCallBackData = OrderCallBackData.builder()
                .preOrderStatus(OrderStatus.get(payOrder.getStatus()))
                .postOrderStatus(orderQueryChannelResult.getOrderStatus())
                .orderNum(orderQueryChannelResult.getOutOrderNum())
                .outOrderNum(orderQueryChannelResult.getOutOrderNum())
                .paidAmount(orderQueryChannelResult.getTotalAmount())
                .orderNum(payOrder.getOrderNum()).build();
            payEventPublisher.publish(orderCallBackData);
        }
    }

    /**
     * 获取最终的配置
     * @param payOrder
     * @return
     */
    private FinalConfig getFinalConfig(PayOrder payOrder) {
        // Five lookups by the order's ids. Any of them may return null, and each null record or
        // blank config string is skipped in the merges below.
        PayMchConfig payMchConfig = payMchConfigMapper.selectById(payOrder.getMchConfigId());
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.selectById(payOrder.getMchAppConfigId());
        PayMchConfig providerMchConfig = payMchConfigMapper.selectById(payOrder.getProviderMchConfigId());
        PayMchAppConfig providerMchAppConfig = payMchAppConfigMapper.selectById(payOrder.getProviderMchAppConfigId());
        PayProviderAppRelateConfig providerAppRelateConfig = payProviderAppRelateConfigMapper
            .queryOne(payOrder.getChannelCode(), payOrder.getProviderMchConfigId(), payOrder.getProviderMchAppConfigId(),
                payOrder.getMchConfigId(), payOrder.getMchAppConfigId());
        // FinalConfig构建
        FinalConfig result = new FinalConfig();
        // ChannelConfig 取值顺序 商户配置.channelConfig -> 应用配置.config，后者覆盖前者
        JSONObject channelConfigMap = new JSONObject();
        // putAll makes later sources override earlier ones key by key. For example, merchant
        // config {"a":1,"b":2} and app config {"b":3} merge to {"a":1,"b":3}.
        if (Objects.nonNull(payMchConfig) && StringUtils.isNotBlank(payMchConfig.getChannelConfig())) {
            channelConfigMap.putAll(JSON.parseObject(payMchConfig.getChannelConfig()));
        }
        if (Objects.nonNull(payMchAppConfig) && StringUtils.isNotBlank(payMchAppConfig.getConfig())) {
            channelConfigMap.putAll(JSON.parseObject(payMchAppConfig.getConfig()));
        }
        // An empty merge is stored as an empty string rather than "{}".
        if (MapUtils.isEmpty(channelConfigMap) || StringUtils.isBlank(channelConfigMap.toJSONString())) {
            result.setChannelConfig("");
        } else {
            result.setChannelConfig(channelConfigMap.toJSONString());
        }
        // ProviderConfig 取值顺序 服务商商户配置.channelConfig -> 服务商应用配置.config
        // -> 服务商应用关联配置.channelConfig  注意同出现方优先级放后面
        JSONObject providerConfigMap = new JSONObject();
        // Provider sources are applied in the order provider merchant, provider app, relation
        // record, so the relation record wins on shared keys. For example, "k":"a" from the
        // merchant and "k":"c" from the relation give "k":"c".
        if (Objects.nonNull(providerMchConfig) && StringUtils.isNotBlank(providerMchConfig.getChannelConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerMchConfig.getChannelConfig()));
        }
        if (Objects.nonNull(providerMchAppConfig) && StringUtils.isNotBlank(providerMchAppConfig.getConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerMchAppConfig.getConfig()));
        }
        if (Objects.nonNull(providerAppRelateConfig) &&
            StringUtils.isNotBlank(providerAppRelateConfig.getChannelConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerAppRelateConfig.getChannelConfig()));
        }
        // As with the channel config, an empty provider merge becomes an empty string.
        if (MapUtils.isNotEmpty(providerConfigMap)) {
            result.setProviderConfig(providerConfigMap.toJSONString());
        } else {
            result.setProviderConfig("");
        }
        return result;
    }

    /**
     * Looks up the parent order by the refund's order number, because channel type, app id and
     * config ids are stored on the order. A missing order ends the call with a warning. Config
     * strings come straight from the order DAO instead of getFinalConfig, and an event is
     * published when the channel's refund status value differs from the stored one.
     */
    @Override
    public void compensateRefund(PayRefund payRefund) {
        // 1. 获取相关的配置等信息
        PayOrder payOrder = payOrderServiceDao.selectPayOrder(payRefund.getOrderNum());
        if (Objects.isNull(payOrder)) {
            log.warn("payOrder not exist,compensateRefund fail , orderNum={}", payRefund.getOrderNum());
            return;
        }
        // 2. 获取支付渠道
        PayChannel channel = context.getChannel(payOrder.getChannelType());
        // 3. 获取订单对应的渠道配置
        String channelConfig = payOrderServiceDao.queryChannelConfig(payOrder.getMchConfigId(),
            payOrder.getMchAppConfigId());
        // Takes both the order's provider ids and its merchant ids.
        String providerConfig = payOrderServiceDao
            .queryProviderChannelConfig(payOrder.getProviderMchConfigId(), payOrder.getProviderMchAppConfigId(),
                payOrder.getMchConfigId(), payOrder.getMchAppConfigId());
        // 4. 构建退款查询命令
        RefundQueryCommand refundQueryCommand = buildRefundQueryCommand(payRefund, payOrder, channelConfig,
            providerConfig);
        // 5. 进行退款查询
        RefundQueryChannelResult refundQueryChannelResult = channel.queryRefund(refundQueryCommand);
        // getValue is called on the status next, so a null result or null status is logged as an
        // error and skipped.
        if (Objects.isNull(refundQueryChannelResult) || Objects.isNull(refundQueryChannelResult.getRefundStatus())) {
            log.error("query refund fail, orderNum={}, refundQueryChannelResult={}",
                payRefund.getOrderNum(), refundQueryChannelResult);
            return;
        }
        if (!Objects.equals(refundQueryChannelResult.getRefundStatus().getValue(), payRefund.getStatus())) {
            log.info("退款单状态补偿 {} 表状态是{} 第三方状态为{}", payRefund.getRefundNum()
                , RefundStatus.get(payRefund.getStatus()), refundQueryChannelResult.getRefundStatus());
            // Refund numbers come from the channel result, order numbers from the local order.
            // outRefundStatus carries the channel's raw third-party status next to the mapped
            // status.
            RefundCallBackData refundCallBackData = RefundCallBackData.builder()
                .outRefundNum(refundQueryChannelResult.getOutRefundNum())
                .refundNum(refundQueryChannelResult.getRefundNum())
                .preRefundStatus(RefundStatus.get(payRefund.getStatus()))
                .postRefundStatus(refundQueryChannelResult.getRefundStatus())
                .orderNum(payOrder.getOrderNum())
                .outOrderNum(payOrder.getOutOrderNum())
                .outRefundStatus(refundQueryChannelResult.getThirdPartStatus())
                .refundAmount(refundQueryChannelResult.getRefundAmount())
                .refundDate(refundQueryChannelResult.getRefundDate())
                .build();
            payEventPublisher.publish(refundCallBackData);
        } else {
            log.error("query refund fail, orderNum={}, refundQueryChannelResult={}",
                payRefund.getOrderNum(), refundQueryChannelResult);
        }
    }

    /**
     * 查询转账单的第三方状态，不一致时发布状态变更事件
     * @param payTrans 企业付款交易详情
     */
    @Override
    public void compensateTrans(PayTrans payTrans) {
        // 1. 获取相关的配置等信息
        PayTransChannelType payTransChannelType = PayTransChannelType.get(payTrans.getTransType());
        // Config is loaded by the transfer type's service code and the transfer's app id, not by
        // the config ids on the transfer. Those ids are still copied into the command later.
        FinalConfig finalConfig = payOrderDao.selectFinalPayConfig(payTransChannelType.getServiceCode(),
            payTrans.getAppId());
        TransQueryCommand transQueryCommand = buildTransQueryCommand(payTrans, finalConfig);
        // The transfer channel is chosen by the raw transfer type, the same value that is sent as
        // channelType in the command.
        PayTransChannel transChannel = context.getPayTransChannel(payTrans.getTransType());
        TransQueryChannelResult queryChannelResult = transChannel.queryTrans(transQueryCommand);
        // Unlike the order and refund paths, a missing result or status returns without logging.
        if (Objects.isNull(queryChannelResult) || Objects.isNull(queryChannelResult.getTransStatus())) {
            return;
        }
        if (!Objects.equals(queryChannelResult.getTransStatus().getValue(), payTrans.getStatus())) {
            log.info("转账单状态补偿 {} 表状态是{} 第三方状态为{}", payTrans.getTransNum()
                , TransStatus.get(payTrans.getStatus()), queryChannelResult.getTransStatus());
            // The numbers and amount come from the stored transfer; only the post status comes
            // from the channel.
            TransCallBackData transCallBackData = TransCallBackData.builder()
                .preTransStatus(TransStatus.get(payTrans.getStatus()))
                .postTransStatus(queryChannelResult.getTransStatus())
                .outTransNum(payTrans.getOutTransNum())
                .transNum(payTrans.getTransNum())
                .transAmount(payTrans.getTransAmount())
                .build();
            payEventPublisher.publish(transCallBackData);
        }
    }

    /**
     * 构建订单查询命令
     * @param payOrder
     * @param finalConfig
     * @return
     */
    private OrderQueryCommand buildOrderQueryCommand(PayOrder payOrder, FinalConfig finalConfig) {
        OrderQueryCommand orderQueryCommand = new OrderQueryCommand();
        orderQueryCommand.setOrderNum(payOrder.getOrderNum());
        orderQueryCommand.setOutOrderNum(payOrder.getOutOrderNum());
        orderQueryCommand.setAppId(payOrder.getAppId());
        // Each query gets a new random request id, so repeated compensation runs send distinct
        // requests.
        orderQueryCommand.setRequestId(UUID.randomUUID().toString());
        orderQueryCommand.setChannelType(payOrder.getChannelType());
        // The order's stored params text is parsed as JSON into the extra params. Refund and
        // transfer queries send an empty map instead.
        orderQueryCommand.setExtraParams(JSONObject.parseObject(payOrder.getParams()));
        orderQueryCommand.setChannelConfig(finalConfig.getChannelConfig());
        orderQueryCommand.setProviderConfig(finalConfig.getProviderConfig());
        orderQueryCommand.setMchAppConfigId(payOrder.getMchAppConfigId());
        orderQueryCommand.setProviderMchAppConfigId(payOrder.getProviderMchAppConfigId());
        orderQueryCommand.setMchConfigId(payOrder.getMchConfigId());
        orderQueryCommand.setProviderMchConfigId(payOrder.getProviderMchConfigId());
        // The adapter receives the fully populated command, and that same instance is returned.
        mchConfigAdapterService.mchConfigAdapter(orderQueryCommand);
        return orderQueryCommand;
    }

    /**
     * 构建退款订单查询命令
     * @param payRefund
     * @param payOrder
     * @param channelConfig
     * @param providerConfig
     * @return
     */
    private RefundQueryCommand buildRefundQueryCommand(PayRefund payRefund, PayOrder payOrder, String channelConfig,
                                                       String providerConfig) {
        RefundQueryCommand refundQueryCommand = new RefundQueryCommand();
        refundQueryCommand.setRefundNum(payRefund.getRefundNum());
        refundQueryCommand.setOutRefundNum(payRefund.getOutRefundNum());
        refundQueryCommand.setOrderNum(payOrder.getOrderNum());
        refundQueryCommand.setOutOrderNum(payOrder.getOutOrderNum());
        refundQueryCommand.setAppId(payOrder.getAppId());
        refundQueryCommand.setChannelConfig(channelConfig);
        refundQueryCommand.setProviderConfig(providerConfig);
        refundQueryCommand.setChannelType(payOrder.getChannelType());
        // Refund queries carry no extra parameters from the order, only an empty mutable map.
        refundQueryCommand.setExtraParams(Maps.newHashMap());
        refundQueryCommand.setRequestId(UUID.randomUUID().toString());
        refundQueryCommand.setMchAppConfigId(payOrder.getMchAppConfigId());
        refundQueryCommand.setProviderMchAppConfigId(payOrder.getProviderMchAppConfigId());
        refundQueryCommand.setMchConfigId(payOrder.getMchConfigId());
        refundQueryCommand.setProviderMchConfigId(payOrder.getProviderMchConfigId());
        mchConfigAdapterService.mchConfigAdapter(refundQueryCommand);
        return refundQueryCommand;
    }

    /**
     * Fills a transfer query from the stored transfer and the combined config. It uses the
     * transfer type as the channel type, an empty extra-params map and a fresh random request id,
     * then passes the command to the merchant config adapter before returning it.
     */
    private TransQueryCommand buildTransQueryCommand(PayTrans payTrans, FinalConfig finalConfig) {
        TransQueryCommand transQueryCommand = new TransQueryCommand();
        transQueryCommand.setTransNum(payTrans.getTransNum());
        transQueryCommand.setOutTransNum(payTrans.getOutTransNum());
        transQueryCommand.setAppId(payTrans.getAppId());
        transQueryCommand.setChannelConfig(finalConfig.getChannelConfig());
        transQueryCommand.setProviderConfig(finalConfig.getProviderConfig());
        transQueryCommand.setChannelType(payTrans.getTransType());
        transQueryCommand.setExtraParams(Maps.newHashMap());
        transQueryCommand.setRequestId(UUID.randomUUID().toString());
        transQueryCommand.setMchAppConfigId(payTrans.getMchAppConfigId());
        transQueryCommand.setProviderMchAppConfigId(payTrans.getProviderMchAppConfigId());
        transQueryCommand.setMchConfigId(payTrans.getMchConfigId());
        transQueryCommand.setProviderMchConfigId(payTrans.getProviderMchConfigId());
        mchConfigAdapterService.mchConfigAdapter(transQueryCommand);
        return transQueryCommand;
    }


}
