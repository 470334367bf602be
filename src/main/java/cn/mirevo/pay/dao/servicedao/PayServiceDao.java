/*
 * Loads the live app record for an app id and fails fast on blank ids or unknown apps.
 */
package cn.mirevo.pay.dao.servicedao;

import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.mapper.PayAppMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Preconditions;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PayServiceDao {

    @Resource
    private PayAppMapper payAppMapper;

    /**
     * Blank appId raises IllegalArgumentException; an id matching no live app raises
     * NullPointerException from checkNotNull, so callers never receive null.
     */
    public PayApp fetchPayAppAccessIpCache(String appId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), String.format("业务线编号为空, appId:%s", appId));
        LambdaQueryWrapper<PayApp> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayApp::getAppId, appId);
        queryWrapper.eq(PayApp::getIsDeleted, 0L);
        PayApp payApp = payAppMapper.selectOne(queryWrapper);
        Preconditions.checkNotNull(payApp, String.format("业务线编号非法, appId:%s", appId));
        return payApp;
    }
}
