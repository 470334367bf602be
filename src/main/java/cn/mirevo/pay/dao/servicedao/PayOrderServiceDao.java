/*
 * Saves payment orders and assembles the channel configuration a payment call needs. Order writes
 * go in sequence: insertPayOrderHeader saves a header in paying status, then insertPayOrder saves
 * an unpaid sub-order that points at that header's id. The two selectFinalPayConfig overloads pick
 * merchant, merchant-app and provider ids and pass them to queryChannelConfig and
 * queryProviderChannelConfig. Those two merge JSON objects from several tables, with later layers
 * overriding earlier keys, and return an empty string when nothing was found. The class keeps no
 * state beyond the injected mappers.
 */
package cn.mirevo.pay.dao.servicedao;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.status.OrderHeaderStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeConfig;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayProviderAppRelateConfigMapper;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 通用dao
 */
@Component
public class PayOrderServiceDao {

    @Resource
    private PayOrderHeaderMapper payOrderHeaderMapper;

    @Resource
    private PayOrderMapper payOrderMapper;

    @Resource
    private PayAppConfigMapper payAppConfigMapper;

    @Resource
    private PayMchConfigMapper payMchConfigMapper;

    @Resource
    private PayMchAppConfigMapper payMchAppConfigMapper;

    @Resource
    private PayAppChannelTypeMapper payAppChannelTypeMapper;

    @Resource
    private PayCorpAppChannelMapper payCorpAppChannelMapper;

    @Resource
    private PayProviderAppRelateConfigMapper payProviderAppRelateConfigMapper;
    /**
     * 新增订单头
     */
    public PayOrderHeader insertPayOrderHeader(OrderCommand orderCommand, OrderChannelResult orderChannelResult, OrderRequest orderRequest) {
        // The header's app id comes from the corp app channel number in the request;
        // insertPayOrder repeats the same lookup.
        PayOrderHeader payOrderHeader = new PayOrderHeader();
        payOrderHeader.setAmount(BigDecimalUtil.centStrToYuan(orderRequest.getOrderHeaderDto().getAmount()));
        String appId = payCorpAppChannelMapper.queryAppIdByNum(orderRequest.getCorpAppChannelNum());
        payOrderHeader.setAppId(appId);
        payOrderHeader.setBizOrderInfo(orderRequest.getOrderHeaderDto().getBizOrderInfos());
        payOrderHeader.setBizOrderNum(orderRequest.getOrderHeaderDto().getBizOrderNum());
        payOrderHeader.setStatus(OrderHeaderStatus.PAYING.getValue());
        // insertPayOrder reads getId() from the returned header to link the sub-order, so this
        // insert must leave the generated id on the object.
        payOrderHeaderMapper.insert(payOrderHeader);
        return payOrderHeader;
    }

    /**
     * 新增订单
     */
    public PayOrder insertPayOrder(OrderCommand orderCommand, OrderChannelResult orderChannelResult, OrderRequest orderRequest, PayOrderHeader payOrderHeader, String channelCode, LocalDateTime originRefundDeadline) {
        PayOrder payOrder = new PayOrder();
        payOrder.setChannelType(orderRequest.getChannelType());
        // The business order number is copied from the header rather than the request, so the
        // header and sub-order rows share it.
        payOrder.setBizOrderNum(payOrderHeader.getBizOrderNum());
        //获取appId
        String appId = payCorpAppChannelMapper.queryAppIdByNum(orderRequest.getCorpAppChannelNum());
        payOrder.setAppId(appId);
        payOrder.setOrderHeaderId(payOrderHeader.getId());
        // The order number comes from the command, the outer order number from the channel result,
        // and the request id and params from the request.
        payOrder.setOrderNum(orderCommand.getOrderNum());
        payOrder.setOutOrderNum(orderChannelResult.getOutOrderNum());
        payOrder.setRequestId(orderRequest.getRequestId());
        payOrder.setParams(orderRequest.getParams());
        payOrder.setTotalAmount(BigDecimalUtil.centStrToYuan(orderRequest.getTotalAmount()));
        // A new sub-order starts unpaid even though its header is already paying;
        // queryHoldAmountByBizOrderNum counts both unpaid and paid rows.
        payOrder.setStatus(OrderStatus.UNPAID.getValue());
        payOrder.setChannelCode(channelCode);
        payOrder.setOriginRefundDeadline(originRefundDeadline);  //原路退款期限
        payOrder.setMchAppConfigId(orderCommand.getMchAppConfigId());
        payOrder.setProviderMchAppConfigId(orderCommand.getProviderMchAppConfigId());
        payOrder.setMchConfigId(orderCommand.getMchConfigId());
        payOrder.setProviderMchConfigId(orderCommand.getProviderMchConfigId());
        payOrderMapper.insert(payOrder);
        return payOrder;
    }

    /**
     * 查询渠道参数配置
     *
     * @param channelCode
     * @param appId
     * @return
     */
    public PayAppConfig selectPayAppConfig(String channelCode, String appId) {
        // Matches on channel code and app id. selectOne fails when more than one row matches and
        // returns null when none does; selectFinalPayConfig(String, String) turns that null into a
        // BusinessException.
        LambdaQueryWrapper<PayAppConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayAppConfig::getChannelCode, channelCode);
        lambdaQueryWrapper.eq(PayAppConfig::getAppId, appId);

        return payAppConfigMapper.selectOne(lambdaQueryWrapper);
    }

    /**
     * Returns the num of an undeleted corp app channel that matches all four ids, or null when
     * none matches. With several matches the first row is used, and because the query sets no
     * order, the database decides which row that is.
     */
    public String queryAvailablePayCorpAppChannelNum(Long mchConfigId, Long mchAppConfigId, Long providerMchConfigId, Long providerMchAppConfigId) {
        List<PayCorpAppChannel> payCorpAppChannels = payCorpAppChannelMapper.selectList(new LambdaQueryWrapper<PayCorpAppChannel>()
                        .eq(PayCorpAppChannel::getMchConfigId, mchConfigId)
                        .eq(PayCorpAppChannel::getMchAppConfigId, mchAppConfigId)
                        .eq(PayCorpAppChannel::getServiceProviderId, providerMchConfigId)
                        .eq(PayCorpAppChannel::getProviderMchAppConfigId, providerMchAppConfigId)
                        .eq(PayCorpAppChannel::getIsDeleted, 0L));
        if (payCorpAppChannels.size() > 0) {
            return payCorpAppChannels.get(0).getNum();
        }
        return null;
    }

    /**
     * Ids come from the corp app channel when corpAppChannelNum names an undeleted row. A blank
     * number, or one with no such row, falls back to the channel-type config for appId,
     * channelCode and channelType, and a missing config there raises 支付渠道未配置. Example:
     * corpAppChannelNum "" skips the first query and goes straight to the channel-type lookup.
     */
    public FinalConfig selectFinalPayConfig(Integer channelType, String channelCode, String appId, String corpAppChannelNum) {
        Long mchConfigId;
        Long mchAppConfigId;
        Long providerMchConfigId;
        Long providerMchAppConfigId;
        PayCorpAppChannel corpAppChannel = StringUtils.isBlank(corpAppChannelNum) ? null
                : payCorpAppChannelMapper.selectOne(new LambdaQueryWrapper<PayCorpAppChannel>()
                        .eq(PayCorpAppChannel::getNum, corpAppChannelNum)
                        .eq(PayCorpAppChannel::getIsDeleted, 0L));
        if (Objects.nonNull(corpAppChannel)) {
            mchConfigId = corpAppChannel.getMchConfigId();
            mchAppConfigId = corpAppChannel.getMchAppConfigId();
            providerMchConfigId = corpAppChannel.getServiceProviderId();
            providerMchAppConfigId = corpAppChannel.getProviderMchAppConfigId();
        } else {
            PayAppChannelTypeConfig channelTypeConfig = payAppChannelTypeMapper.queryChannelTypeConfig(appId, channelCode, channelType);
            if (Objects.isNull(channelTypeConfig)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付渠道未配置");
            }
            mchConfigId = channelTypeConfig.getMchConfigId();
            mchAppConfigId = channelTypeConfig.getMchAppConfigId();
            providerMchConfigId = channelTypeConfig.getServiceProviderId();
            providerMchAppConfigId = channelTypeConfig.getProviderMchAppConfigId();
        }
        // The merged strings are wrapped only so that checkConfig can test them; an empty merge
        // arrives here as "" and counts as blank.
        PayAppChannelTypeConfig appChannelTypeConfig = new PayAppChannelTypeConfig();
        appChannelTypeConfig.setChannelConfig(queryChannelConfig(mchConfigId, mchAppConfigId));
        PayAppChannelTypeConfig appChannelTypeProviderConfig = new PayAppChannelTypeConfig();
        // The merchant ids are passed as well, so the provider-to-merchant relation row can add
        // its settings on top of the provider's own.
        appChannelTypeProviderConfig.setChannelConfig(queryProviderChannelConfig(providerMchConfigId,
                providerMchAppConfigId, mchConfigId, mchAppConfigId));
        // Validation runs before FinalConfig is built, so a rejected configuration throws and
        // returns nothing.
        checkConfig(channelCode, appChannelTypeConfig, appChannelTypeProviderConfig);

        FinalConfig result = new FinalConfig();
        result.setChannelConfig(appChannelTypeConfig.getChannelConfig());
        result.setProviderConfig(appChannelTypeProviderConfig.getChannelConfig());
        return result;
    }

    /**
     * 检查配置
     * @param channelCode
     * @param appChannelTypeConfig
     * @param appChannelTypeProviderConfig
     */
    private void checkConfig(String channelCode, PayAppChannelTypeConfig appChannelTypeConfig, PayAppChannelTypeConfig appChannelTypeProviderConfig) {


        //如果渠道是微信，需要商户级配置
        if (PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.equals(PayChannelCode.get(channelCode))
                && isConfigBlank(appChannelTypeConfig)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户级配置不能为空");
        }
        //如果渠道是支付宝，需要商户级配置 或者 服务商级配置
        if (PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.equals(PayChannelCode.get(channelCode))
                && isConfigBlank(appChannelTypeConfig) && isConfigBlank(appChannelTypeProviderConfig)) {
            // A channel code equal to neither constant is not checked here.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户级配置和服务商配置不能同时为空");
        }

    }

    /**
     * Blank means a null wrapper or a null, empty or whitespace-only string; both config builders
     * return "" when they merged no keys.
     */
    private boolean isConfigBlank(PayAppChannelTypeConfig appChannelTypeConfig) {
        return Objects.isNull(appChannelTypeConfig) || StringUtils.isBlank(appChannelTypeConfig.getChannelConfig());
    }

    /**
     * Resolves configuration from the app's PayAppConfig instead of a corp app channel. The app
     * config must exist and name a merchant config number, and that merchant config must exist;
     * each failure throws the same 业务线…未配置…渠道 message. Unlike the four-argument overload, this one
     * runs no checkConfig.
     */
    public FinalConfig selectFinalPayConfig(String channelCode, String appId) {
        PayAppConfig payAppConfig = selectPayAppConfig(channelCode, appId);
        if (Objects.isNull(payAppConfig) || StringUtils.isBlank(payAppConfig.getMchConfigNum())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("业务线%s未配置%s渠道", appId, channelCode));
        }
        PayMchConfig payMchConfig = payMchConfigMapper.selectOne(new LambdaQueryWrapper<PayMchConfig>()
                .eq(PayMchConfig::getNum, payAppConfig.getMchConfigNum()));
        if (Objects.isNull(payMchConfig)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format("业务线%s未配置%s渠道", appId, channelCode));
        }
        // 商户应用配置取该商户下的支付渠道类型配置
        PayAppChannelType appChannelType = payAppChannelTypeMapper.selectOne(new LambdaQueryWrapper<PayAppChannelType>()
                .eq(PayAppChannelType::getAppId, appId)
                .eq(PayAppChannelType::getChannelCode, channelCode)
                .eq(PayAppChannelType::getMchConfigId, payMchConfig.getId())
                .orderByDesc(PayAppChannelType::getIsDefault)
                .last("limit 1"));
        FinalConfig result = new FinalConfig();
        // The channel type with the highest isDefault value wins. When none is found, a null
        // merchant app id leaves only merchant-level settings.
        result.setChannelConfig(queryChannelConfig(payMchConfig.getId(),
                Objects.isNull(appChannelType) ? null : appChannelType.getMchAppConfigId()));
        // Provider settings come only from the service provider's merchant config. The app and
        // relation ids are null here, so the provider app lookup is skipped and nulls go to the
        // relation query.
        result.setProviderConfig(queryProviderChannelConfig(payAppConfig.getServiceProviderId(), null, null, null));
        return result;
    }


    /**
     * Unlike PayOrderMapper.queryByOrderNum, this leaves out deleted rows; more than one undeleted
     * row with the number makes selectOne fail.
     */
    public PayOrder selectPayOrder(String orderNum) {
        LambdaQueryWrapper<PayOrder> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayOrder::getOrderNum, orderNum);
        lambdaQueryWrapper.eq(PayOrder::getIsDeleted, 0L);
        return payOrderMapper.selectOne(lambdaQueryWrapper);
    }

    public PayMchConfig selectMchConfigById(Long id) {
        return payMchConfigMapper.selectById(id);
    }

    /**
     * The getters hand the injected mappers to callers that need queries this class does not wrap.
     */
    public PayOrderHeaderMapper getPayOrderHeaderMapper() {
        return payOrderHeaderMapper;
    }

    public PayOrderMapper getPayOrderMapper() {
        return payOrderMapper;
    }

    /**
     * 通过父单id，获取支付子单
     * @param headerId
     * @return
     */
    public List<PayOrder> selectListByHeaderId(Long headerId) {
        // There is no status or isDeleted filter, so every sub-order linked to the header is
        // returned.
        LambdaQueryWrapper<PayOrder> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayOrder::getOrderHeaderId, headerId);
        return payOrderMapper.selectList(queryWrapper);
    }

    /**
     * 根据业务订单号，查询订单头
     *
     * @param bizOrderNum
     * @return
     */
    public PayOrderHeader queryByBizOrderNum(String bizOrderNum) {
        return payOrderHeaderMapper.queryByBizOrderNum(bizOrderNum);
    }

    /**
     * 根据业务单号，汇总未支付和已支付子单的金额
     * @param bizOrderNum
     * @return
     */
    public BigDecimal queryHoldAmountByBizOrderNum(String bizOrderNum) {
        // Sums the total amounts of undeleted sub-orders that are unpaid or paid; other statuses
        // are left out, and no match gives BigDecimal.ZERO. Example: unpaid 30.00 and paid 70.00,
        // plus a row in another status, give 100.00. Each matched row needs a non-null total
        // amount, because it goes straight into BigDecimal.add.
        LambdaQueryWrapper<PayOrder> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayOrder::getBizOrderNum, bizOrderNum);
        queryWrapper.in(PayOrder::getStatus, Sets.newHashSet(OrderStatus.UNPAID.getValue(), OrderStatus.PAID.getValue()));
        queryWrapper.eq(PayOrder::getIsDeleted, 0L);
        List<PayOrder> list = payOrderMapper.selectList(queryWrapper);

        return list.stream().map(PayOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 更新订单总额
     * @param orderHeader
     * @param amount
     */
    public void updateTotalAmount(PayOrderHeader orderHeader, BigDecimal amount) {
        // Changes the caller's header object in place, setting the amount and update time, then
        // writes it by id.
        orderHeader.setAmount(amount);
        orderHeader.setUpdateTime(LocalDateTime.now());
        payOrderHeaderMapper.updateById(orderHeader);
    }

    /**
     * Merges two JSON objects: the merchant-level channelConfig first, then the merchant app
     * config, whose keys replace equal keys. Example: {"mchId":"a","key":"k1"} then {"key":"k2"}
     * gives {"mchId":"a","key":"k2"}. A null id skips its lookup, and malformed JSON makes
     * fastjson throw.
     */
    public String queryChannelConfig(Long payMchConfigId, Long payMchAppConfigId) {
        JSONObject channelConfigMap = new JSONObject();
        PayMchConfig payMchConfig = Objects.isNull(payMchConfigId) ? null : payMchConfigMapper.selectById(payMchConfigId);
        if (Objects.nonNull(payMchConfig) && StringUtils.isNotBlank(payMchConfig.getChannelConfig())) {
            channelConfigMap.putAll(JSON.parseObject(payMchConfig.getChannelConfig()));
        }
        PayMchAppConfig payMchAppConfig = Objects.isNull(payMchAppConfigId) ? null : payMchAppConfigMapper.selectById(payMchAppConfigId);
        if (Objects.nonNull(payMchAppConfig) && StringUtils.isNotBlank(payMchAppConfig.getConfig())) {
            channelConfigMap.putAll(JSON.parseObject(payMchAppConfig.getConfig()));
        }
        // An empty map returns "" rather than "{}", and isConfigBlank treats that as missing.
        return channelConfigMap.isEmpty() ? "" : channelConfigMap.toJSONString();
    }

    /**
     * Builds provider settings in three layers, each overriding earlier keys: the provider
     * merchant config, the provider app config, then the relation row tying this provider to the
     * given merchant and app.
     */
    public String queryProviderChannelConfig(Long providerPayMchConfigId, Long providerPayMchAppConfigId,Long payMchConfigId, Long payMchAppConfigId) {
        JSONObject providerConfigMap = new JSONObject();
        PayMchConfig providerMchConfig = Objects.isNull(providerPayMchConfigId) ? null : payMchConfigMapper.selectById(providerPayMchConfigId);
        // Without a provider merchant config nothing is merged, even when a provider app id was
        // given, and the result is "".
        if (Objects.isNull(providerMchConfig)) {
            return "";
        }
        if (StringUtils.isNotBlank(providerMchConfig.getChannelConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerMchConfig.getChannelConfig()));
        }
        PayMchAppConfig providerMchAppConfig = Objects.isNull(providerPayMchAppConfigId) ? null : payMchAppConfigMapper.selectById(providerPayMchAppConfigId);
        if (Objects.nonNull(providerMchAppConfig) && StringUtils.isNotBlank(providerMchAppConfig.getConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerMchAppConfig.getConfig()));
        }
        // The relation is looked up under the provider merchant's channel code with all four ids
        // as passed, nulls included.
        PayProviderAppRelateConfig providerAppRelateConfig = payProviderAppRelateConfigMapper.queryOne(
                providerMchConfig.getChannelCode(), providerPayMchConfigId, providerPayMchAppConfigId, payMchConfigId, payMchAppConfigId);
        if (Objects.nonNull(providerAppRelateConfig) && StringUtils.isNotBlank(providerAppRelateConfig.getChannelConfig())) {
            providerConfigMap.putAll(JSON.parseObject(providerAppRelateConfig.getChannelConfig()));
        }
        return providerConfigMap.isEmpty() ? "" : providerConfigMap.toJSONString();
    }
}
