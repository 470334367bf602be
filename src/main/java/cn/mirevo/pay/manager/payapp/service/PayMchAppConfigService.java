/*
 * Contract for merchant-to-app configuration: add and update take a full DTO, delete takes a
 * request object, and all three take the operator id. The query returns item rows, and generic
 * CRUD on PayMchAppConfig comes from MyBatis-Plus IService.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.PayMchAppConfigQuery;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.manager.payapp.dto.MchAppConfigItem;
import cn.mirevo.pay.manager.payapp.dto.PayMchAppConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayMchAppConfigReq;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface PayMchAppConfigService extends IService<PayMchAppConfig> {

    void add(PayMchAppConfigDto payMchAppConfigDto, Long optUserId);

    void update(PayMchAppConfigDto payMchAppConfigDto, Long optUserId);

    /**
     * Takes PayMchAppConfigReq, not the DTO type used by add and update, even though the parameter
     * keeps the DTO name.
     */
    void delete(PayMchAppConfigReq payMchAppConfigDto, Long optUserId);

    List<MchAppConfigItem> query(PayMchAppConfigQuery payMchAppConfigQuery);
}
