/*
 * Contract for merchant configurations: add, update and delete with the operator id, plus a query
 * returning response DTOs. Generic PayMchConfig CRUD comes from MyBatis-Plus IService.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.PayMchConfigQuery;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.manager.payapp.dto.PayMchConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayMchConfigRespDto;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface PayMchConfigService extends IService<PayMchConfig> {

    void add(PayMchConfigDto payMchConfigDto, Long optUserId);

    void update(PayMchConfigDto payMchConfigDto, Long optUserId);

    /**
     * Identifies the config only by merchant name, not by a DTO or id as add and update use.
     */
    void delete(String mchName, Long optUserId);

    List<PayMchConfigRespDto> query(PayMchConfigQuery payMchConfigQuery);
}
