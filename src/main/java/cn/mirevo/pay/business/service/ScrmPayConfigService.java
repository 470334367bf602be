/*
 * Declares the management of merchant payment configurations and of the groups that bundle them.
 * It lists configurations and adds, modifies, enables or disables them. It saves, deletes and
 * queries groups and their items, and resolves a default group and its items. It also fetches
 * refund merchant info for refund serial numbers and the detail of one configuration. setConfig is
 * the only member marked deprecated.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.PayConfigAddReq;
import cn.mirevo.pay.business.dto.request.PayConfigBaseReq;
import cn.mirevo.pay.business.dto.request.PayConfigDetailReq;
import cn.mirevo.pay.business.dto.request.PayConfigGroupAddReq;
import cn.mirevo.pay.business.dto.request.PayConfigGroupQuery;
import cn.mirevo.pay.business.dto.request.PayConfigGroupReq;
import cn.mirevo.pay.business.dto.request.PayConfigListReq;
import cn.mirevo.pay.business.dto.request.PayConfigModReq;
import cn.mirevo.pay.business.dto.request.PayConfigSwitchReq;
import cn.mirevo.pay.business.dto.request.ScrmPayConfigDto;
import cn.mirevo.pay.business.dto.response.PayConfigDetailResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDtoResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItemResp;
import cn.mirevo.pay.business.dto.response.PayConfigListResp;
import cn.mirevo.pay.business.dto.response.PayConfigPlainListResp;
import cn.mirevo.pay.business.dto.response.RefundMchInfo;

import java.util.List;
import java.util.Set;

/**
 * queryConfigList and queryConfigPlainList take the same PayConfigListReq and differ only in
 * response type. Lookups that take a Set collapse duplicate group keys or refund serial numbers
 * before the call. getDefaultGroupKey and queryDefaultConfigGroupItems both start from
 * PayConfigBaseReq. A key returned by getDefaultGroupKey can be fed into
 * queryConfigGroupByGroupKeys. Mutating methods return void, so they report no result value to the
 * caller.
 */
public interface ScrmPayConfigService {

    /**
     * 配置 商家支付配置信息
     *
     * @param scrmPayConfigDto
     * @return
     */
    @Deprecated
    String setConfig(ScrmPayConfigDto scrmPayConfigDto);

    /**
     * 查询 支付配置列表
     */
    PayConfigListResp queryConfigList(PayConfigListReq payConfigListDto);


    /**
     * 查询 支付配置列表
     */
    PayConfigPlainListResp queryConfigPlainList(PayConfigListReq payConfigListDto);

    /**
     * 新增 支付配置
     */
    void addConfig(PayConfigAddReq payConfigAddReq);

    /**
     * 修改 支付配置
     */
    void modConfig(PayConfigModReq payConfigModReq);

    /**
     * 启停 支付配置
     */
    void switchEnable(PayConfigSwitchReq payConfigSwitchReq);

    /**
     * 保存 支付配置组信息
     */
    void editConfigGroup(PayConfigGroupAddReq configGroupAddReq);

    /**
     * 删除 支付配置组
     */
    void deleteConfigGroup(PayConfigGroupReq configGroupReq);

    /**
     * 查询 支付配置组
     */
    PayConfigGroupDtoResp queryConfigGroup(PayConfigGroupQuery groupQuery);

    /**
     * 查询 支付配置组 配置项
     */
    PayConfigGroupItemResp queryConfigGroupItems(PayConfigGroupReq groupReq);

    /**
     * 查询默认支付配置
     */
    List<PayConfigGroupItem> queryDefaultConfigGroupItems(PayConfigBaseReq payConfigBaseReq);

    /**
     * 查询默认配置组
     * @param payConfigBaseReq
     * @return
     */
    String getDefaultGroupKey(PayConfigBaseReq payConfigBaseReq);

    /**
     * 批量查询配置组
     * @param groupKeys
     * @return
     */
    List<PayConfigGroupDto> queryConfigGroupByGroupKeys(Set<String> groupKeys);

    /**
     * 查询退款商户信息
     */
    List<RefundMchInfo> getRefundMchInfo(Set<String> refundSerialNos);

    /**
     * 查询 支付配置详情
     */
    PayConfigDetailResp getConfigDetail(PayConfigDetailReq payConfigDetailReq);
}
