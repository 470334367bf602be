package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.dto.request.PayCertBase64Dto;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.common.component.CertDeployService;
import cn.mirevo.pay.common.enums.CertBizType;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.manager.payapp.dto.UploadPayCertDto;
import cn.mirevo.pay.manager.payapp.service.PayCertService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 支付证书(pay_cert)
 */
@Service
public class PayCertServiceImpl extends ServiceImpl<PayCertMapper, PayCert> implements PayCertService {

    private static final Logger log = LoggerFactory.getLogger(PayCertServiceImpl.class);

    @Resource
    private CertDeployService certDeployService;

    /**
     * 保存证书: 同一业务(bizType + bizId)下的旧证书标记删除, 插入新证书, 提交后重新部署证书文件
     */
    @Override
    public void insertCert(PayChannelCode channelCode, Collection<UploadPayCertDto> certs) {
        // Null or empty input returns before any delete, so the certs already stored stay live.
        if (CollectionUtils.isEmpty(certs)) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        // One group per bizType and bizId, keyed by joining both with "$$". For example, a bizType
        // value X and bizId 10086 give "X$$10086". Each group is soft-deleted and reinserted once.
        Map<String, List<UploadPayCertDto>> biz2Certs = certs.stream()
            .collect(Collectors.groupingBy(cert -> cert.getBizType().getValue() + "$$" + cert.getBizId()));
        for (List<UploadPayCertDto> bizCerts : biz2Certs.values()) {
            // All certs in a group share bizType and bizId, so the first one stands for the group
            // in the delete, the log and the redeploy.
            UploadPayCertDto first = bizCerts.get(0);
            // 删除旧证书
            int deleted = baseMapper.update(null, new LambdaUpdateWrapper<PayCert>()
                .set(PayCert::getIsDeleted, 1L)
                .set(PayCert::getUpdateTime, now)
                .eq(PayCert::getChannelCode, channelCode.getValue())
                .eq(PayCert::getBizType, first.getBizType().getValue())
                .eq(PayCert::getBizId, first.getBizId())
                .eq(PayCert::getIsDeleted, 0L));
            log.info("delete old cert, channelCode={}, bizType={}, bizId={}, count={}", channelCode.getValue(),
                first.getBizType(), first.getBizId(), deleted);
            // Inserts come after the group's live rows of this channel were set to isDeleted 1.
            // Afterwards only this upload is live for the channel, bizType and bizId.
            for (UploadPayCertDto cert : bizCerts) {
                PayCert payCert = new PayCert();
                payCert.setBizType(cert.getBizType().getValue());
                payCert.setBizId(cert.getBizId());
                payCert.setChannelCode(channelCode.getValue());
                payCert.setFileName(cert.getFileName());
                payCert.setCertBlob(cert.getCertBytes());
                // No operator id reaches this method, so creator and updater are recorded as 0.
                payCert.setCreateBy(0L);
                payCert.setUpdateBy(0L);
                payCert.setCreateTime(now);
                payCert.setUpdateTime(now);
                payCert.setIsDeleted(0L);
                baseMapper.insert(payCert);
            }
            // Registered once per group. It runs only after the surrounding transaction commits,
            // so a rollback never redeploys files for rows that were undone.
            afterCommit(() -> redeploy(channelCode, first.getBizType(), first.getBizId(), bizCerts));
        }
    }

    /**
     * Removes the cache entry of every uploaded file name first, then reloads the whole biz once.
     * reloadCert is called after all removals.
     */
    private void redeploy(PayChannelCode channelCode, CertBizType bizType, String bizId,
                          List<UploadPayCertDto> certs) {
        for (UploadPayCertDto cert : certs) {
            certDeployService.removeCache(bizType.getValue(), bizId, cert.getFileName());
        }
        certDeployService.reloadCert(channelCode.getValue(), bizType.getValue(), bizId);
    }

    /**
     * With transaction synchronization active, the task is deferred to afterCommit and never runs
     * on rollback. Without it, the task runs at once.
     */
    private void afterCommit(Runnable runnable) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * 上传的证书与已保存的证书(文件名和内容)是否不同; 没有上传证书时视为未变化
     *
     * @param mchId 商户号, 微信证书的bizId (调用方按 mchId, appId 的顺序传入)
     * @param appId 商户应用appId, 支付宝证书的bizId
     */
    @Override
    public boolean checkChanged(PayChannelType channelType, String mchId, String appId,
                                Collection<PayCertBase64Dto> certs) {
        // A null channelType throws IllegalArgumentException. Empty certs count as unchanged.
        // Channels other than PAY_CHANNEL_CODE_WEIXIN and PAY_CHANNEL_CODE_ALIPAY also return
        // false without any query.
        Preconditions.checkArgument(Objects.nonNull(channelType), "channelType is null");
        if (CollectionUtils.isEmpty(certs)) {
            return false;
        }
        CertBizType bizType;
        String bizId;
        // Weixin certs are stored under bizId mchId, Alipay certs under bizId appId. The argument
        // order must stay mchId, appId.
        if (Objects.equals(channelType.getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue())) {
            bizType = CertBizType.MCH_ID;
            bizId = mchId;
        } else if (Objects.equals(channelType.getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue())) {
            bizType = CertBizType.APP_ID;
            bizId = appId;
        } else {
            return false;
        }
        List<PayCert> oldCerts = baseMapper.selectList(new LambdaQueryWrapper<PayCert>()
            .eq(PayCert::getChannelCode, channelType.getServiceCode())
            .eq(PayCert::getBizType, bizType.getValue())
            .eq(PayCert::getBizId, bizId)
            .eq(PayCert::getIsDeleted, 0L));
        // A different count is a change; no content is decoded in that case.
        if (oldCerts.size() != certs.size()) {
            return true;
        }
        // If stored rows repeat a file name, the later row's bytes win.
        Map<String, byte[]> name2Bytes = oldCerts.stream()
            .collect(Collectors.toMap(PayCert::getFileName, PayCert::getCertBlob, (a, b) -> b));
        for (PayCertBase64Dto cert : certs) {
            byte[] old = name2Bytes.get(cert.getCertName());
            // Each upload must match a stored file name with byte-equal decoded content. Invalid
            // base64 throws BusinessException instead of returning true.
            if (old == null || !Arrays.equals(old, base64Decode(cert.getCertBase64()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] readCertBytes(String certPath) {
        // A blank path throws IllegalArgumentException. A read failure is logged and rethrown as
        // BusinessException IO_ERROR.
        Preconditions.checkArgument(StringUtils.isNotBlank(certPath), "certPath is null or empty");
        try {
            return Files.readAllBytes(Paths.get(certPath));
        } catch (IOException e) {
            log.error("read cert file error, certPath={}", certPath, e);
            throw new BusinessException(CommonErrorCode.IO_ERROR, "读取证书文件失败:" + certPath);
        }
    }

    /**
     * base64解码证书内容(可带 data URI 前缀和换行)
     */
    @Override
    public byte[] base64Decode(String cert) {
        // Blank content throws IllegalArgumentException before decoding.
        Preconditions.checkArgument(StringUtils.isNotBlank(cert), "证书内容不能为空");
        String content = cert;
        // Drops everything up to and including ";base64,". For example, "data:x;base64,QUJD"
        // decodes only "QUJD".
        if (StringUtils.contains(content, ";base64,")) {
            content = StringUtils.substringAfter(content, ";base64,");
        }
        try {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet, so wrapped text decodes. Other malformed input becomes PARAM_ERROR.
            return Base64.getMimeDecoder().decode(content.trim());
        } catch (IllegalArgumentException e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "证书内容不是合法的base64");
        }
    }
}
