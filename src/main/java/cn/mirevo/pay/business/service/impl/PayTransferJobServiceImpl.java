/*
 * Scheduled pass over transfers. DRAFT rows are sent to the transfer channel for their transfer
 * type, and DEALING rows are handed to status compensation. Both passes use one lock key built
 * from the transfer number. trans rereads the row, builds a TransCommand from the row and the
 * app's final config, sends it, and publishes a TransCallBackData event carrying the status the
 * channel returned; it writes nothing to the row itself.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.MchConfigAdapterService;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.service.PayTransferJobService;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.constant.ConstProp;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.servicedao.PayOrderServiceDao;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.notification.TransCallBackData;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransCommand;

import com.google.common.collect.Maps;

import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 转账任务:审核通过的转账发往转账渠道,并跟进渠道的转账状态
 */
@Service
public class PayTransferJobServiceImpl extends PayBaseService implements PayTransferJobService {
    private static final Logger log = LoggerFactory.getLogger(PayTransferJobServiceImpl.class);
    @Resource
    private PayTransServiceDao payTransServiceDao;
    @Resource
    private PayOrderServiceDao payOrderServiceDao;
    @Resource
    private PayStatusCompensateService payStatusCompensateService;
    @Resource
    private PayChannelContext context;
    @Resource
    private PayEventPublisher payEventPublisher;
    @Resource
    private MchConfigAdapterService mchConfigAdapterService;

    @Override
    public void dealTrans() {
        for (PayTrans payTrans : payTransServiceDao.queryTransByStatus(TransStatus.TRANS_STATUS_DRAFT.getValue())) {
            // Sending and compensation of one transfer share this lock key.
            executeJobWithLock(ConstProp.TRANS_STATUS_LOCK + payTrans.getTransNum(), () -> trans(payTrans));
        }
        for (PayTrans payTrans : payTransServiceDao.queryTransByStatus(TransStatus.TRANS_STATUS_DEALING.getValue())) {
            executeJobWithLock(ConstProp.TRANS_STATUS_LOCK + payTrans.getTransNum(),
                    () -> payStatusCompensateService.compensateTrans(payTrans));
        }
    }

    /**
     * 转账单用业务线的渠道配置发往转账渠道,渠道返回的状态作为转账单的新状态
     */
    private void trans(PayTrans payTrans) {
        // Rereads the row inside the lock and continues only while it is still DRAFT.
        payTrans = payTransServiceDao.getPayTransMapper().selectById(payTrans.getId());
        if (!Objects.equals(payTrans.getStatus(), TransStatus.TRANS_STATUS_DRAFT.getValue())) {
            return;
        }
        // The transfer type selects the channel type, whose service code, together with the app
        // id, selects the FinalConfig supplying both channel and provider configs.
        PayTransChannelType payTransChannelType = PayTransChannelType.get(payTrans.getTransType());
        FinalConfig finalConfig = payOrderServiceDao.selectFinalPayConfig(payTransChannelType.getServiceCode(),
                payTrans.getAppId());
        TransCommand transCommand = new TransCommand();
        transCommand.setBizTransNum(payTrans.getBizTransNum());
        transCommand.setTransNum(payTrans.getTransNum());
        transCommand.setTransAmount(payTrans.getTransAmount());
        transCommand.setPayTransType(payTransChannelType);
        transCommand.setAccountInfo(payTrans.getRevAccountInfo());
        // A blank remark is replaced with the literal 退款 (refund).
        transCommand.setRemark(StringUtils.defaultIfBlank(payTrans.getRemark(), "退款"));
        transCommand.setAppId(payTrans.getAppId());
        // The request id comes from the stored row, unlike refunds, so every attempt for one
        // transfer carries the same request id.
        transCommand.setRequestId(payTrans.getRequestId());
        transCommand.setChannelConfig(finalConfig.getChannelConfig());
        transCommand.setProviderConfig(finalConfig.getProviderConfig());
        transCommand.setChannelType(payTrans.getTransType());
        transCommand.setExtraParams(Maps.newHashMap());
        transCommand.setMchAppConfigId(payTrans.getMchAppConfigId());
        transCommand.setProviderMchAppConfigId(payTrans.getProviderMchAppConfigId());
        transCommand.setMchConfigId(payTrans.getMchConfigId());
        transCommand.setProviderMchConfigId(payTrans.getProviderMchConfigId());
        // Runs after all fields are set, so the adapter receives the complete command.
        mchConfigAdapterService.mchConfigAdapter(transCommand);
        // No exception is caught here. If the channel throws, nothing is published, the row stays
        // DRAFT and a later pass sends it again.
        TransChannelResult result = context.getPayTransChannel(payTrans.getTransType()).trans(transCommand);
        log.info("trans transNum={}, result={}", payTrans.getTransNum(), result);
        // The post-status is whatever the channel reported; the pre-status is always DRAFT.
        payEventPublisher.publish(TransCallBackData.builder()
                .preTransStatus(TransStatus.TRANS_STATUS_DRAFT)
                .postTransStatus(result.getTransStatus())
                .outTransNum(result.getOutTransNum())
                .transNum(payTrans.getTransNum())
                .transAmount(payTrans.getTransAmount())
                .thirdPartCode(result.getThirdPartCode())
                .thirdPartMsg(result.getThirdPartMsg())
                .build());
    }
}
