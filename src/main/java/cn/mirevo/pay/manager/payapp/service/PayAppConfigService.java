/*
 * Contract for app configuration records: binding a list of requests at once, querying configs
 * into response DTOs, and deleting. Both write methods take the operating user's id, and generic
 * PayAppConfig CRUD comes from MyBatis-Plus IService.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.manager.payapp.dto.AppConfigDelReq;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigQuery;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigReq;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigResp;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface PayAppConfigService extends IService<PayAppConfig> {

    /**
     * Takes a whole list of bind requests in one call, alongside the operator id.
     */
    void bind(List<PayAppConfigReq> requests, Long optUserId);

    List<PayAppConfigResp> queryAppConfig(PayAppConfigQuery query);

    void del(AppConfigDelReq req, Long optUserId);
}
