package cn.mirevo.pay.dao.servicedao;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.status.OrderHeaderStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeConfig;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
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

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Resource;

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
        PayOrderHeader payOrderHeader = new PayOrderHeader();
        payOrderHeader.setAmount(BigDecimalUtil.centStrToYuan(orderRequest.getOrderHeaderDto().getAmount()));
        String appId = payCorpAppChannelMapper.queryAppIdByNum(orderRequest.getCorpAppChannelNum());
        payOrderHeader.setAppId(appId);
        payOrderHeader.setBizOrderInfo(orderRequest.getOrderHeaderDto().getBizOrderInfos());
        payOrderHeader.setBizOrderNum(orderRequest.getOrderHeaderDto().getBizOrderNum());
        payOrderHeader.setStatus(OrderHeaderStatus.PAYING.getValue());
        payOrderHeaderMapper.insert(payOrderHeader);
        return payOrderHeader;
    }

    /**
     * 新增订单
     */
    public PayOrder insertPayOrder(OrderCommand orderCommand, OrderChannelResult orderChannelResult, OrderRequest orderRequest, PayOrderHeader payOrderHeader, String channelCode, LocalDateTime originRefundDDateTime) {
        PayOrder payOrder = new PayOrder();
        payOrder.setChannelType(orderRequest.getChannelType());
        payOrder.setBizOrderNum(payOrderHeader.getBizOrderNum());
        //获取appId
        String appId = payCorpAppChannelMapper.queryAppIdByNum(orderRequest.getCorpAppChannelNum());
        payOrder.setAppId(appId);
        payOrder.setOrderHeaderId(payOrderHeader.getId());
        payOrder.setOrderNum(orderCommand.getOrderNum());
        payOrder.setOutOrderNum(orderChannelResult.getOutOrderNum());
        payOrder.setRequestId(orderRequest.getRequestId());
        payOrder.setParams(orderRequest.getParams());
        payOrder.setTotalAmount(BigDecimalUtil.centStrToYuan(orderRequest.getTotalAmount()));
        payOrder.setStatus(OrderStatus.UNPAID.getValue());
        payOrder.setChannelCode(channelCode);
        payOrder.setOriginRefundDeadline(originRefundDDateTime);  //原路退款期限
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
        LambdaQueryWrapper<PayAppConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayAppConfig::getChannelCode, channelCode);
        lambdaQueryWrapper.eq(PayAppConfig::getAppId, appId);

        PayAppConfig payAppConfig = payAppConfigMapper.selectOne(lambdaQueryWrapper);
        return payAppConfig;
    }

    public String queryAvailablePayCorpAppChannelNum(Long mchConfigId, Long mchAppConfigId, Long providerMchConfigId, Long providerMchAppConfigId) {
        List<PayCorpAppChannel> payCorpAppChannels = payCorpAppChannelMapper.selectList(new LambdaQueryWrapper<PayCorpAppChannel>()
                        .eq(PayCorpAppChannel::getMchConfigId, mchConfigId)
                        .eq(PayCorpAppChannel::getMchAppConfigId, mchAppConfigId)
                        .eq(PayCorpAppChannel::getServiceProviderId, providerMchConfigId)
                        .eq(PayCorpAppChannel::getProviderMchAppConfigId, providerMchAppConfigId));
        if (payCorpAppChannels.size() > 0) {
            return payCorpAppChannels.get(0).getNum();
        }
        return null;
    }

    public FinalConfig selectFinalPayConfig(Integer channelType, String channelCode, String appId, String corpAppChannelNum) {
        throw new Error("Unresolved compilation problems: \n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n");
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
                && configIsValid(appChannelTypeConfig)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户级配置不能为空");
        }
        //如果渠道是支付宝，需要商户级配置 或者 服务商级配置
        if (PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.equals(PayChannelCode.get(channelCode))
                && configIsValid(appChannelTypeConfig) && configIsValid(appChannelTypeProviderConfig)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户级配置和服务商配置不能同时为空");
        }

    }

    private boolean configIsValid(PayAppChannelTypeConfig appChannelTypeConfig) {
        throw new Error("Unresolved compilation problem: \n\tStringUtil cannot be resolved\n");
    }

    public FinalConfig selectFinalPayConfig(String channelCode, String appId) {
        throw new Error("Unresolved compilation problems: \n\tStringUtil cannot be resolved\n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n");
    }


    public PayOrder selectPayOrder(String orderNum) {
        LambdaQueryWrapper<PayOrder> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayOrder::getOrderNum, orderNum);
        lambdaQueryWrapper.eq(PayOrder::getIsDeleted, 0L);
        return payOrderMapper.selectOne(lambdaQueryWrapper);
    }

    public PayMchConfig selectMchConfigById(Long id) {
        return payMchConfigMapper.selectById(id);
    }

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
        orderHeader.setAmount(amount);
        orderHeader.setUpdateTime(LocalDateTime.now());
        payOrderHeaderMapper.updateById(orderHeader);
    }

    public String queryChannelConfig(Long payMchConfigId, Long payMchAppConfigId) {
        throw new Error("Unresolved compilation problems: \n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n");
    }

    public String queryProviderChannelConfig(Long providerPayMchConfigId, Long providerPayMchAppConfigId,Long payMchConfigId, Long payMchAppConfigId) {
        throw new Error("Unresolved compilation problems: \n\tJSONObject cannot be resolved to a type\n\tJSONObject cannot be resolved to a type\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n\tJSON cannot be resolved\n");
    }
}
