/*
 * Contract for managing pay apps: listing, adding, updating, toggling enablement by app id, and
 * reading one app's configuration. It is layered on MyBatis-Plus CRUD for PayApp.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.PayAppQuery;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayAppDto;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface PayAppService extends IService<PayApp> {

    List<PayAppDto> simpleList(PayAppQuery req);

    void add(PayAppDto payAppReq, Long optUserId);

    void update(PayAppDto payAppReq, Long optUserId);

    /**
     * Returns a boxed Integer rather than void, so a caller that unboxes the result must allow for
     * null.
     */
    Integer switchEnable(String appId, Long optUserId);

    PayAppConfigDto queryAppConfig(String appId);

}
