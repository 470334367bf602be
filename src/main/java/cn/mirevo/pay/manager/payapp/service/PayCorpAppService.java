/*
 * Contract linking corps to pay apps. It looks up links by corp or by corp and app, records a new
 * link, and finds app ids that given corps have not authorized.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayCorpApp;

import java.util.List;
import java.util.Set;

public interface PayCorpAppService {

    List<PayCorpApp> queryByCorpId(String corpId);

    /**
     * Needs both keys and returns a single PayCorpApp rather than a list.
     */
    PayCorpApp queryByCorpIdAndAppId(String corpId, String appId);

    /**
     * 企业授权支付中心接入
     *
     * @param corpId
     * @param payApp
     */
    void addRelate(String corpId, PayApp payApp);

    /**
     * 根据corpId查询企业没有授权的appId
     * @param corpIds
     * @return
     */
    Set<String> queryAppIdsByExcludeCorpIds(List<String> corpIds);

}
