/*
 * Resolves the payment app id for the logged-in user's corp by reading the corp id through the
 * inherited getCurrentUserCorpId and then looking up its app id in the corp-app mapper.
 */
package cn.mirevo.pay.common.component;

import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.utils.LoginUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginUtilsExt extends LoginUtils {
    private static final Logger log = LoggerFactory.getLogger(LoginUtilsExt.class);

    @Autowired
    private PayAppMapper payAppMapper;
    @Autowired
    private PayCorpAppMapper corpAppMapper;

    /**
     * 获取appId
     * @return appId
     */
    public String getAppId() {

        String corpId = getCurrentUserCorpId();
        // Fails with IllegalArgumentException when no corp id is found, which means no logged-in
        // user is available.
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "获取不到corpId,请确认是否登录");
        String appId = corpAppMapper.queryAppIdByCorpId(corpId);
        // A blank app id means the corp has no app mapping, and the caller gets an
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "商户未开通支付中心权限");
        return appId;
    }
}
