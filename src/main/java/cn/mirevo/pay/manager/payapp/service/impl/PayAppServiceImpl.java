/*
 * Service for pay apps in which only add works; simpleList, update, switchEnable and
 * queryAppConfig throw UnsupportedOperationException. add validates the request first, then copies
 * it into a new PayApp. It fills fixed defaults and audit fields and inserts the row through
 * ServiceImpl's baseMapper.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.common.enums.PayAppType;
import cn.mirevo.pay.dao.dto.PayAppQuery;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayAppDto;
import cn.mirevo.pay.manager.payapp.service.PayAppService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付应用(业务线)
 */
@Service
public class PayAppServiceImpl extends ServiceImpl<PayAppMapper, PayApp> implements PayAppService {

    private static final Logger log = LoggerFactory.getLogger(PayAppServiceImpl.class);

    /**
     * 无调用方
     */
    @Override
    public List<PayAppDto> simpleList(PayAppQuery req) {
        throw new UnsupportedOperationException("simpleList is not supported");
    }

    @Override
    public void add(PayAppDto payAppReq, Long optUserId) {
        // Validation runs before anything is built, so an invalid request throws without touching
        // the database.
        payAppReq.validate();
        // One timestamp is reused for create and update time, so a new row shows both equal.
        LocalDateTime now = LocalDateTime.now();
        PayApp payApp = new PayApp();
        payApp.setNum(payAppReq.getNum());
        payApp.setAppId(payAppReq.getAppId());
        payApp.setBusinessName(payAppReq.getBusinessName());
        // 白名单IP以逗号分隔存储
        payApp.setAccessIps(StringUtils.join(payAppReq.getAccessIps(), ","));
        // defaultString turns a null secret or public key into an empty string, so this method
        // never writes null to those two fields.
        payApp.setSecret(StringUtils.defaultString(payAppReq.getSecret()));
        payApp.setPublicKey(StringUtils.defaultString(payAppReq.getPublicKey()));
        payApp.setEnable(payAppReq.isEnable());
        payApp.setCallbackType(payAppReq.getCallbackType());
        payApp.setCallbackOrderUrl(payAppReq.getCallbackOrderUrl());
        payApp.setCallbackRefundUrl(payAppReq.getCallbackRefundUrl());
        payApp.setCallbackTransUrl(payAppReq.getCallbackTransUrl());
        // A new app always starts unencrypted and of the inner type, whatever the request holds.
        payApp.setIsEncrypt(false);
        payApp.setType(PayAppType.INNER.getType());
        // The operator id is recorded as both creator and last updater.
        payApp.setCreateBy(optUserId);
        payApp.setUpdateBy(optUserId);
        payApp.setCreateTime(now);
        payApp.setUpdateTime(now);
        // 0 marks a live, not-deleted row.
        payApp.setIsDeleted(0L);
        // All fields are set before the single insert, and the log then reads back the stored
        // appId and business name.
        baseMapper.insert(payApp);
        log.info("add pay app, appId={}, businessName={}", payApp.getAppId(), payApp.getBusinessName());
    }

    /**
     * 无调用方
     */
    @Override
    public void update(PayAppDto payAppReq, Long optUserId) {
        throw new UnsupportedOperationException("update is not supported");
    }

    /**
     * 无调用方
     */
    @Override
    public Integer switchEnable(String appId, Long optUserId) {
        throw new UnsupportedOperationException("switchEnable is not supported");
    }

    /**
     * 无调用方
     */
    @Override
    public PayAppConfigDto queryAppConfig(String appId) {
        throw new UnsupportedOperationException("queryAppConfig is not supported");
    }
}
