/*
 * Reads and writes the links between a corporation and its payment apps through the mapper,
 * treating only rows whose isDeleted is 0 as live. addRelate first calls queryByCorpIdAndAppId, so
 * a pair that already has a live link is only logged and is not inserted again. A new row copies
 * the app's id, business name and creator. queryAppIdsByExcludeCorpIds collects the app ids of
 * live links that belong to corporations outside a given list.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.manager.payapp.service.PayCorpAppService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 企业与支付应用(业务线)的关系
 */
@Service
public class PayCorpAppServiceImpl implements PayCorpAppService {

    private static final Logger log = LoggerFactory.getLogger(PayCorpAppServiceImpl.class);

    @Resource
    private PayCorpAppMapper payCorpAppMapper;

    @Override
    public List<PayCorpApp> queryByCorpId(String corpId) {
        // Ordering by appId keeps the order the same across calls. A corp with no live links gets
        // an empty list.
        return payCorpAppMapper.selectList(new LambdaQueryWrapper<PayCorpApp>()
            .eq(PayCorpApp::getCorpId, corpId)
            .eq(PayCorpApp::getIsDeleted, 0L)
            .orderByAsc(PayCorpApp::getAppId));
    }

    @Override
    public PayCorpApp queryByCorpIdAndAppId(String corpId, String appId) {
        List<PayCorpApp> list = payCorpAppMapper.selectList(new LambdaQueryWrapper<PayCorpApp>()
            .eq(PayCorpApp::getCorpId, corpId)
            .eq(PayCorpApp::getAppId, appId)
            .eq(PayCorpApp::getIsDeleted, 0L));
        // Duplicate live rows are not rejected here: the first row the database returns wins, and
        // null means there is no live link.
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    @Override
    public void addRelate(String corpId, PayApp payApp) {
        // This is check-then-insert. A repeated call for the same pair only logs and returns, and
        // the existing row stays unchanged.
        if (Objects.nonNull(queryByCorpIdAndAppId(corpId, payApp.getAppId()))) {
            log.info("corp app relation exists, corpId={}, appId={}", corpId, payApp.getAppId());
            return;
        }
        // One timestamp feeds both the create and update times, so a new row starts with the two
        // equal.
        LocalDateTime now = LocalDateTime.now();
        PayCorpApp payCorpApp = new PayCorpApp();
        payCorpApp.setCorpId(corpId);
        payCorpApp.setAppId(payApp.getAppId());
        // The corp name column is filled from the app's business name, not from a lookup of the
        // corp.
        payCorpApp.setCorpName(payApp.getBusinessName());
        payCorpApp.setCreateBy(payApp.getCreateBy());
        // The app's creator is recorded as both the creator and the last updater of the link.
        payCorpApp.setUpdateBy(payApp.getCreateBy());
        payCorpApp.setCreateTime(now);
        payCorpApp.setUpdateTime(now);
        payCorpApp.setIsDeleted(0L);
        payCorpAppMapper.insert(payCorpApp);
        log.info("add corp app relation, corpId={}, appId={}", corpId, payApp.getAppId());
    }

    @Override
    public Set<String> queryAppIdsByExcludeCorpIds(List<String> corpIds) {
        // Only the appId column is selected, so the other fields of the returned entities are left
        // unset.
        LambdaQueryWrapper<PayCorpApp> wrapper = new LambdaQueryWrapper<PayCorpApp>()
            .select(PayCorpApp::getAppId)
            .eq(PayCorpApp::getIsDeleted, 0L);
        // With a null or empty corpIds the NOT IN filter is skipped and every live app id comes
        // back. For example, [] gives all apps, while ["c1"] gives the apps linked to any corp
        // other than c1, including those linked to c1 and to another corp.
        if (CollectionUtils.isNotEmpty(corpIds)) {
            wrapper.notIn(PayCorpApp::getCorpId, corpIds);
        }
        // Collecting into a Set drops repeats when one app is linked to several corps.
        return payCorpAppMapper.selectList(wrapper).stream()
            .map(PayCorpApp::getAppId).collect(Collectors.toSet());
    }
}
