/*
 * Maintains a tenant's payment channel configurations and the channel-type rows tied to them,
 * always scoped to the appId of the logged-in tenant. bind sends each request item to an update
 * when it carries a num and to an insert otherwise. Both paths resolve merchant configs and
 * merchant-app configs by merchant id and app id, then write channel-type rows marked default and
 * enabled. queryAppConfig reads configs and joins them in memory with channel types, merchant
 * configs, merchant-app configs, channel names and the tenant record, matching them through
 * composite string keys. del removes a config together with the channel-type rows that match its
 * channel, merchant and provider.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.common.component.LoginUtilsExt;
import cn.mirevo.pay.common.utils.IdGen;
import cn.mirevo.pay.dao.dto.AppConfigMchDto;
import cn.mirevo.pay.dao.dto.KeyValueDto;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeExtend;
import cn.mirevo.pay.dao.dto.PayAppConfigExtend;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayChannelServiceMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.manager.payapp.dto.AppChannelTypeDto;
import cn.mirevo.pay.manager.payapp.dto.AppConfigDelReq;
import cn.mirevo.pay.manager.payapp.dto.ChannelTypeConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigQuery;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigReq;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigResp;
import cn.mirevo.pay.manager.payapp.service.PayAppConfigService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inherited baseMapper is the PayAppConfigMapper and serves the config rows themselves; the
 * injected mappers serve the related tables joined below.
 */
@Service
public class PayAppConfigServiceImpl extends ServiceImpl<PayAppConfigMapper, PayAppConfig> implements PayAppConfigService {

    private static final Logger log = LoggerFactory.getLogger(PayAppConfigServiceImpl.class);

    @Autowired
    private PayAppMapper payAppMapper;
    @Autowired
    private PayChannelServiceMapper payChannelServiceMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayMchConfigMapper mchConfigMapper;
    /**
     * Supplies the num values given to new config rows and new channel-type rows.
     */
    @Autowired
    private IdGen idGen;
    /**
     * Supplies the tenant appId that every public method uses to scope its reads and writes.
     */
    @Autowired
    private LoginUtilsExt loginUtilsExt;
    /**
     * Resolves (merchant id, merchant app id) pairs to merchant-app config rows, whose ids are
     * stored on channel-type rows.
     */
    @Autowired
    private PayMchAppConfigMapper mchAppConfigMapper;

    /**
     * Runs every item in one transaction with rollback on any exception, so one failing item
     * undoes the items already written. An empty or null list fails the precondition with
     * IllegalArgumentException before anything is written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bind(List<PayAppConfigReq> req, Long operatorId) {
        log.info("bind with req={}, operatorId={}", req, operatorId);
        // 获取当前租户
        String appId = loginUtilsExt.getAppId();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(req), "req 不能为空");
        // Routing depends only on the item's num: a non-blank num updates an existing config,
        // while a blank or null num creates a new one.
        for (PayAppConfigReq item : req) {
            if (StringUtils.isNotBlank(item.getNum())) {
                modAppConfig(operatorId, appId, item);
            } else {
                addAppConfig(operatorId, appId, item);
            }
        }
    }

    /**
     * Updates an existing config. For each requested channel type it either repoints this tenant's
     * existing default channel-type row to the request's merchant, or inserts a new default row;
     * it then stores the resolved provider id and merchant config num on the config.
     */
    private void modAppConfig(Long operatorId, String appId, PayAppConfigReq req) {
        req.setAppId(appId);
        req.validate();
        PayAppConfigExtend payAppConfigExtend = baseMapper.queryByNum(req.getNum());
        // The config must exist, must not be deleted and must belong to the current tenant;
        // otherwise the update is rejected before any write.
        if (Objects.isNull(payAppConfigExtend) || payAppConfigExtend.getIsDeleted() != 0 || !payAppConfigExtend.getAppId().equals(appId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户渠道配置不存在,不能修改");
        }
        // 对照查询
        PayMchConfig provider = null;
        PayMchConfig common = null;
        // Mode 0 resolves only the merchant's own config. Any other mode also resolves the
        // service-provider merchant, so provider stays null in mode 0.
        if (req.getMode() == 0) {
            // 自己商户
            common = mchConfigMapper.queryChannelConfigByMchId(req.getMchId());
        } else {
            // 服务商商户
            common = mchConfigMapper.queryChannelConfigByMchId(req.getMchId());
            provider = mchConfigMapper.queryChannelConfigByMchId(req.getProviderMchId());
        }
        // Collects every (merchant id, app id) pair that the app bindings refer to, so one query
        // can load all the needed merchant-app configs; as a Set, repeated pairs collapse.
        Set<KeyValueDto> mchAndAppIds = Sets.newHashSet();
        req.getAppBind().forEach(a -> {
            if (req.getMode() == 0) {
                // 自己商户
                mchAndAppIds.add(new KeyValueDto(req.getMchId(), a.getAppId()));
            } else {
                // 服务商商户
                mchAndAppIds.add(new KeyValueDto(req.getMchId(), a.getAppId()));
                mchAndAppIds.add(new KeyValueDto(req.getProviderMchId(), a.getProviderAppId()));
            }
        });
        // Results are keyed as mchId#appId, for example "M1#A1"; StringUtils.join writes a null
        // element as empty, so a null appId gives "M1#". A repeated key would make toMap throw
        // IllegalStateException.
        List<PayMchAppConfig> mchAppConfigList = mchAppConfigMapper.queryByMchAppPair(req.getChannelCode(), mchAndAppIds);
        // 构建复合唯一索引,商户id+商户应用id
        Map<String, PayMchAppConfig> mchIdAndAppId2MchAppConfig = mchAppConfigList.stream()
            .collect(Collectors.toMap(a -> StringUtils.join(new Object[]{a.getMchId(),a.getAppId()},"#"), a -> a));
        // Passes every PayChannelType value, so every default row of this tenant and channel code
        // is fetched, not only the types named in the request.
        List<Integer> channelTypes = Arrays.stream(PayChannelType.values()).map(PayChannelType::getValue).collect(Collectors.toList());
        // Keyed by channel type, this depends on at most one default row per type; two defaults
        // for one type would make toMap throw IllegalStateException.
        List<PayAppChannelType> payAppChannelTypes = payAppChannelTypeMapper.queryDefaultChannelTypeConfigs(appId, req.getChannelCode(),channelTypes);
        // 当前启用的设置为默认
        Map<Integer, PayAppChannelType> key2ChannelType = payAppChannelTypes.stream()
                .collect(Collectors.toMap(a -> a.getChannelType(), a -> a));
        // Rows are split into updates and inserts first and written after the loop, so no write
        // starts until every row has been built.
        List<PayAppChannelType> addPayAppChannelTypes = Lists.newArrayList();
        List<PayAppChannelType> modPayAppChannelTypes = Lists.newArrayList();
        // If two bindings name the same channel type that already has a row, the same object is
        // changed twice and queued twice, so the later binding's values are the ones saved.
        for (ChannelTypeConfigDto dto : req.getAppBind()) {
            for (Integer channelType : dto.getChannelTypes()) {
                if (key2ChannelType.containsKey(channelType)) {
                    // 当前存在的修改
                    PayAppChannelType appChannelType = key2ChannelType.get(channelType);
                    // Falls back to 0 when the merchant has no config or its id is null, and the
                    // same fallback is used for every id set below.
                    appChannelType.setMchConfigId(Objects.nonNull(common) && Objects.nonNull(common.getId())?common.getId():0);
                    // Built like the map keys, with nulls turned into empty strings: mchId "M1"
                    // and appId "A1" give "M1#A1", and a miss leaves the merchant-app config id at
                    // 0.
                    String commonKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getMchId(),""),StringUtils.defaultString(dto.getAppId(),"")}, "#");
                    PayMchAppConfig mchAppConfig = mchIdAndAppId2MchAppConfig.get(commonKey);
                    appChannelType.setMchAppConfigId(Objects.nonNull(mchAppConfig)?mchAppConfig.getId():0);
                    // Each row touched here ends up default and enabled, whatever its earlier
                    // state was.
                    appChannelType.setIsDefault(true);
                    appChannelType.setEnable(true);
                    String providerKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getProviderMchId(),""),StringUtils.defaultString(dto.getProviderAppId(),"")}, "#");
                    PayMchAppConfig providerMchAppConfig = mchIdAndAppId2MchAppConfig.get(providerKey);
                    appChannelType.setProviderMchAppConfigId(Objects.nonNull(providerMchAppConfig)?providerMchAppConfig.getId():0);
                    // Only mode 1 marks the row as using a service provider, even though any
                    // non-zero mode loaded the provider above.
                    appChannelType.setUseServiceProvider(req.getMode() == 1);
                    appChannelType.setServiceProviderId(Objects.nonNull(provider) && Objects.nonNull(provider.getId())?provider.getId():0);
                    modPayAppChannelTypes.add(appChannelType);
                } else {
                    // 不存在的新增
                    PayAppChannelType appChannelType = new PayAppChannelType();
                    // New rows take the tenant's appId and the request's channel code, start with
                    // zero pay and refund rates, and get their own num.
                    appChannelType.setChannelCode(req.getChannelCode());
                    appChannelType.setChannelType(channelType);
                    appChannelType.setAppId(appId);
                    appChannelType.setMchConfigId(Objects.nonNull(common) && Objects.nonNull(common.getId())?common.getId():0);
                    String commonKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getMchId(),""),StringUtils.defaultString(dto.getAppId(),"")}, "#");
                    PayMchAppConfig mchAppConfig = mchIdAndAppId2MchAppConfig.get(commonKey);
                    appChannelType.setMchAppConfigId(Objects.nonNull(mchAppConfig)?mchAppConfig.getId():0);
                    appChannelType.setPayRate(BigDecimal.ZERO);
                    String providerKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getProviderMchId(),""),StringUtils.defaultString(dto.getProviderAppId(),"")}, "#");
                    PayMchAppConfig providerMchAppConfig = mchIdAndAppId2MchAppConfig.get(providerKey);
                    appChannelType.setProviderMchAppConfigId(Objects.nonNull(providerMchAppConfig)?providerMchAppConfig.getId():0);
                    appChannelType.setServiceProviderId(Objects.nonNull(provider) && Objects.nonNull(provider.getId())?provider.getId():0);
                    appChannelType.setUseServiceProvider(req.getMode() == 1);
                    appChannelType.setNum(idGen.getNum());
                    appChannelType.setIsDefault(true);
                    appChannelType.setEnable(true);
                    appChannelType.setRefundRate(BigDecimal.ZERO);
                    addPayAppChannelTypes.add(appChannelType);
                }
            }
        }
        // modify one by one
        if (CollectionUtils.isNotEmpty(modPayAppChannelTypes)) {
            // Updates and inserts go one row at a time in the surrounding transaction; updateById
            // matches on the id the row was loaded with.
            for (PayAppChannelType modPayAppChannelType : modPayAppChannelTypes) {
                payAppChannelTypeMapper.updateById(modPayAppChannelType);
            }
        }
        // add one by one
        if (CollectionUtils.isNotEmpty(addPayAppChannelTypes)) {
            for (PayAppChannelType addPayAppChannelType : addPayAppChannelTypes) {
                payAppChannelTypeMapper.insert(addPayAppChannelType);
            }
        }
        // The config row itself is rewritten last with the operator and the freshly resolved
        // provider id and merchant config num; in mode 0 the provider id becomes 0.
        payAppConfigExtend.setUpdateBy(operatorId);
        payAppConfigExtend.setServiceProviderId(Objects.nonNull(provider) && Objects.nonNull(provider.getId())?provider.getId().longValue():0);
        payAppConfigExtend.setMchConfigNum(Objects.nonNull(common) && Objects.nonNull(common.getNum())?common.getNum():"");
        baseMapper.updateById(payAppConfigExtend);

    }

    /**
     * Creates a new config. It rejects a duplicate merchant pairing, inserts the config row,
     * clears the default flag on existing rows for the requested channel types, and batch-inserts
     * new default rows, one per binding and channel type.
     */
    private void addAppConfig(Long operatorId, String appId, PayAppConfigReq req) {
        req.setAppId(appId);
        req.validate();
        // check
        List<AppConfigMchDto> configMchList = baseMapper.queryAllAppConfigMch(appId, req.getChannelCode());
        // Each existing config gives a key providerMchId_mchId with nulls turned into empty
        // strings, such as "P1_M1", or "_M1" when there is no provider.
        Set<String> providerAndCommonMchKeys = configMchList.stream()
                .map(a -> StringUtils.join(new String[]{StringUtils.defaultString(a.getProviderMchId(), ""), StringUtils.defaultString(a.getMchId(), "")}, "_")).collect(Collectors.toSet());
        String key = "";
        // Built in the same form: mode 0 with mchId "M1" gives "_M1", and a provider request with
        // "P1" and "M1" gives "P1_M1", so a repeat of the same pairing on this channel code is
        // found.
        if (req.getMode() == 0) {
            // 自己商户
            key = "_" + req.getMchId();
        } else {
            key = req.getProviderMchId() + "_" + req.getMchId();
        }
        if (providerAndCommonMchKeys.contains(key)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户渠道配置已存在,不能新增");
        }
        // 对照查询
        PayMchConfig provider = null;
        PayMchConfig common = null;
        // Resolved in the same way as in modAppConfig: provider stays null in mode 0.
        if (req.getMode() == 0) {
            // 自己商户
            common = mchConfigMapper.queryChannelConfigByMchId(req.getMchId());
        } else {
            // 服务商商户
            common = mchConfigMapper.queryChannelConfigByMchId(req.getMchId());
            provider = mchConfigMapper.queryChannelConfigByMchId(req.getProviderMchId());
        }
        // 插入
        PayAppConfig payAppConfig = buildPayAppConfig(req, operatorId, provider, common);
        // The config row is inserted before the channel-type rows; the channel-type rows link to
        // the merchant configs, not to this row.
        baseMapper.insert(payAppConfig);
        // The same pair collection and mchId#appId keying used in modAppConfig.
        Set<KeyValueDto> mchAndAppIds = Sets.newHashSet();
        req.getAppBind().forEach(a -> {
            if (req.getMode() == 0) {
                // 自己商户
                mchAndAppIds.add(new KeyValueDto(req.getMchId(), a.getAppId()));
            } else {
                // 服务商商户
                mchAndAppIds.add(new KeyValueDto(req.getMchId(), a.getAppId()));
                mchAndAppIds.add(new KeyValueDto(req.getProviderMchId(), a.getProviderAppId()));
            }
        });
        List<PayMchAppConfig> mchAppConfigList = mchAppConfigMapper.queryByMchAppPair(req.getChannelCode(), mchAndAppIds);
        // 构建复合唯一索引,商户id+商户应用id
        Map<String, PayMchAppConfig> mchIdAndAppId2MchAppConfig = mchAppConfigList.stream()
                .collect(Collectors.toMap(a -> StringUtils.join(new Object[]{a.getMchId(), a.getAppId()}, "#"), a -> a));
        // queryDefaultChannelTypeConfigs
        Set<Integer> needReSetChannelTypes = Sets.newHashSet();
        // Only the channel types named in this request are collected, so default rows for other
        // types keep their default flag.
        for (ChannelTypeConfigDto dto : req.getAppBind()) {
            for (Integer channelType : dto.getChannelTypes()) {
                needReSetChannelTypes.add(channelType);
            }
        }
        // Clearing the old defaults before the batch insert leaves the new rows as the only
        // defaults for these types.
        List<PayAppChannelType> payAppChannelTypes = payAppChannelTypeMapper.queryDefaultChannelTypeConfigs(appId, req.getChannelCode(), needReSetChannelTypes);
        if (CollectionUtils.isNotEmpty(payAppChannelTypes)) {
            // 重置原本默认的
            for (PayAppChannelType payAppChannelType : payAppChannelTypes) {
                payAppChannelType.setIsDefault(false);
                payAppChannelTypeMapper.updateById(payAppChannelType);
            }
        }
        // 维护商户应用支付方式配置
        List<PayAppChannelType> newPayAppChannelTypes = Lists.newArrayList();
        // One new row is built for each binding and channel type; a type named in two bindings
        // gives two rows.
        for (ChannelTypeConfigDto dto : req.getAppBind()) {
            for (Integer channelType : dto.getChannelTypes()) {
                PayAppChannelType item = new PayAppChannelType();
                // Every row gets its own num, creation stamp and zero pay and refund rates.
                item.setNum(idGen.getNum());
                item.setAppId(appId);
                item.setChannelCode(req.getChannelCode());
                item.setCreateBy(operatorId);
                item.setCreateTime(LocalDateTime.now());
                item.setChannelType(channelType);
                item.setPayRate(BigDecimal.ZERO);
                item.setRefundRate(BigDecimal.ZERO);
                item.setIsDefault(true);
                // Mode 1 fills the provider fields as well as the merchant fields; any other mode
                // fills only the merchant fields and sets useServiceProvider to false.
                if (req.getMode() == 1) {
                    item.setUseServiceProvider(true);
                    // Without a resolved provider config, the provider id is 0.
                    item.setServiceProviderId(Objects.nonNull(provider) ? provider.getId().longValue() : 0);
                    String providerKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getProviderMchId(), ""), StringUtils.defaultString(dto.getProviderAppId(), "")}, "#");
                    PayMchAppConfig mchAppConfig = mchIdAndAppId2MchAppConfig.get(providerKey);
                    item.setProviderMchAppConfigId(mchAppConfig != null ? mchAppConfig.getId().longValue() : 0);
                    String commonKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getMchId(), ""), StringUtils.defaultString(dto.getAppId(), "")}, "#");
                    // Keys follow mchId#appId as above; a pair with no merchant-app config leaves
                    // its id at 0.
                    item.setMchConfigId(Objects.nonNull(common) ? common.getId().longValue() : 0);
                    PayMchAppConfig commonMchAppConfig = mchIdAndAppId2MchAppConfig.get(commonKey);
                    item.setMchAppConfigId(commonMchAppConfig != null ? commonMchAppConfig.getId().longValue() : 0);
                } else {
                    item.setUseServiceProvider(false);
                    item.setMchConfigId(Objects.nonNull(common) ? common.getId().longValue() : 0);
                    String commonKey = StringUtils.join(new Object[]{StringUtils.defaultString(req.getMchId(), ""), StringUtils.defaultString(dto.getAppId(), "")}, "#");
                    PayMchAppConfig commonMchAppConfig = mchIdAndAppId2MchAppConfig.get(commonKey);
                    item.setMchAppConfigId(commonMchAppConfig != null ? commonMchAppConfig.getId().longValue() : 0);
                }
                item.setEnable(true);
                newPayAppChannelTypes.add(item);
            }
        }
        // batch add
        if (CollectionUtils.isNotEmpty(newPayAppChannelTypes)) {
            // A single batch call; the list stays empty only when no binding lists any channel
            // type.
            payAppChannelTypeMapper.batchInsert(newPayAppChannelTypes);
        }
    }

    /**
     * Builds the unsaved config row for addAppConfig: new num, zero pay and refund rates, and the
     * operator and time of creation.
     */
    private PayAppConfig buildPayAppConfig(PayAppConfigReq req, Long operatorId, PayMchConfig provider, PayMchConfig common) {
        PayAppConfig payAppConfig = new PayAppConfig();
        payAppConfig.setNum(idGen.getNum());
        payAppConfig.setAppId(req.getAppId());
        payAppConfig.setPayRate(BigDecimal.ZERO);
        payAppConfig.setChannelCode(req.getChannelCode());
        payAppConfig.setRefundRate(BigDecimal.ZERO);
        payAppConfig.setCreateBy(operatorId);
        payAppConfig.setCreateTime(LocalDateTime.now());
        // A missing provider gives 0 and a missing merchant config gives an empty num;
        // queryAppConfig and del treat these values as having no provider and no merchant config.
        payAppConfig.setServiceProviderId(Objects.nonNull(provider) ? provider.getId().longValue() : 0);
        payAppConfig.setMchConfigNum(Objects.nonNull(common) ? common.getNum() : "");
        return payAppConfig;
    }

    /**
     * Loads the page of configs for the current tenant, then joins all related data in memory
     * through maps, so each related table is read at most once per call, however many configs come
     * back.
     */
    @Override
    public List<PayAppConfigResp> queryAppConfig(PayAppConfigQuery query) {

        log.info("queryAppConfig with query={}", query);
        // 获取当前租户
        String appId = loginUtilsExt.getAppId();
        // The tenant appId is written into the query before simpleQuery runs, so the results are
        // limited to that tenant.
        query.setAppId(appId);
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId is null or empty");
        List<PayAppConfig> payAppConfigs = baseMapper.simpleQuery(query);
        // An empty page returns at once, and in that case the page counts are not filled in.
        if (CollectionUtils.isEmpty(payAppConfigs)) {
            return Lists.newArrayList();
        }
        // Page data is filled only when the caller asked for paging: the size of this page and a
        // separate total count.
        if (Objects.nonNull(query.getPageDto())) {
            query.getPageDto().setCurPageCount(payAppConfigs.size());
            query.getPageDto().setCount(baseMapper.countQuery(query));
        }
        // 查询支付类型的范围
        List<PayAppChannelTypeExtend> channelTypes = payAppChannelTypeMapper.queryEnableChannelType(appId, query.getChannelCode());
        // Groups enabled channel types by channelCode$$mchConfigId, for example "WX$$12", so each
        // config can later find the rows of its channel and merchant.
        Map<String, List<PayAppChannelTypeExtend>> channelCodeMchConfigId2TypeLists = channelTypes.stream()
            .collect(Collectors.groupingBy(a -> StringUtils.join(new Object[]{a.getChannelCode(),a.getMchConfigId()},"$$")));
        // Only positive ids are gathered, since 0 stands for no merchant-app config; an empty list
        // skips the batch select.
        List<Long> mchAppConfigIds = Lists.newArrayList();
        for (PayAppChannelTypeExtend channelType : channelTypes) {
            if (Objects.nonNull(channelType.getMchAppConfigId())&&channelType.getMchAppConfigId()>0) {
                mchAppConfigIds.add(channelType.getMchAppConfigId());
            }
            if (Objects.nonNull(channelType.getProviderMchAppConfigId()) &&channelType.getProviderMchAppConfigId()>0) {
                mchAppConfigIds.add(channelType.getProviderMchAppConfigId());
            }
        }
        List<PayMchAppConfig> payMchAppConfigList = mchAppConfigIds.isEmpty() ? Lists.newArrayList() : mchAppConfigMapper.selectBatchIds(mchAppConfigIds);
        Map<Long, PayMchAppConfig> id2MchAppConfig = payMchAppConfigList.stream()
            .collect(Collectors.toMap(a -> a.getId(), a -> a));

        // The tenant record supplies the business name that is shared by every result. The channel
        // names are read from all channel services, and a repeated channel code would make toMap
        // throw.
        PayApp payApp = payAppMapper.queryByAppId(appId);
        // 合作方
        Map<String, String> channelCode2Name = payChannelServiceMapper.selectList(null).stream()
                .collect(Collectors.toMap(a -> a.getChannelCode(), a -> a.getChannelName()));
        List<Long> mchConfigIds = Lists.newArrayList();
        List<String> mchConfigNums = Lists.newArrayList();
        // Provider configs are found by id and merchant configs by num, matching what
        // buildPayAppConfig and modAppConfig store; non-positive ids and blank nums are skipped.
        for (PayAppConfig payAppConfig : payAppConfigs) {
            if (ObjectUtils.allNotNull(payAppConfig, payAppConfig.getServiceProviderId())
                    && payAppConfig.getServiceProviderId() > 0) {
                mchConfigIds.add(payAppConfig.getServiceProviderId());
            }
            if (payAppConfig != null && StringUtils.isNotBlank(payAppConfig.getMchConfigNum())) {
                mchConfigNums.add(payAppConfig.getMchConfigNum());
            }
        }
        // Both lookups are batched, and an empty id list skips the select.
        List<PayMchConfig> providerMchConfigs = mchConfigIds.isEmpty() ? Lists.newArrayList() : mchConfigMapper.selectBatchIds(mchConfigIds);
        Map<Long, PayMchConfig> id2MchConfig = providerMchConfigs.stream().collect(Collectors.toMap(a -> a.getId(), a -> a));
        List<PayMchConfig> mchConfigs = mchConfigMapper.queryByNums(mchConfigNums);
        Map<String, PayMchConfig> num2MchConfig = mchConfigs.stream().collect(Collectors.toMap(a -> a.getNum(), a -> a));
        List<PayAppConfigResp> results = Lists.newArrayList();
        // Each config becomes one response; a missing merchant or provider config gives empty ids
        // and names rather than a failure.
        for (PayAppConfig appConfig : payAppConfigs) {
            PayAppConfigResp item = new PayAppConfigResp();
            item.setNum(appConfig.getNum());
            item.setAppId(appConfig.getAppId());
            item.setBusinessName(payApp.getBusinessName());
            item.setChannelCode(appConfig.getChannelCode());
            item.setChannelName(channelCode2Name.get(appConfig.getChannelCode()));
            item.setPayRate(appConfig.getPayRate());
            item.setRefundRate(appConfig.getRefundRate());
            // The merchant config is found through the num stored on the config row.
            PayMchConfig mchConfig = num2MchConfig.get(appConfig.getMchConfigNum());
            item.setMchId(Objects.nonNull(mchConfig) ? mchConfig.getMchId() : "");
            item.setMchName(Objects.nonNull(mchConfig) ? mchConfig.getName() : "");
            PayMchConfig providerMchConfig = id2MchConfig.get(appConfig.getServiceProviderId());
            item.setProviderMchId(Objects.nonNull(providerMchConfig) ? providerMchConfig.getMchId() : "");
            item.setProviderMchName(Objects.nonNull(providerMchConfig) ? providerMchConfig.getName() : "");
            // The mode is derived rather than stored: any positive service provider id means 1,
            // otherwise 0.
            item.setMode(Objects.nonNull(appConfig.getServiceProviderId()) && appConfig.getServiceProviderId() > 0 ? 1 : 0);
            List<AppChannelTypeDto> channelTypeDtos = Lists.newArrayList();
            // A config without a resolved merchant config uses id 0, so it matches the
            // channel-type rows whose mchConfigId is 0.
            String channelMchConfigIdKey = StringUtils.join(new Object[]{appConfig.getChannelCode(), Objects.nonNull(mchConfig) ? mchConfig.getId() : 0}, "$$");
            List<PayAppChannelTypeExtend> appChannelTypeExtendList = channelCodeMchConfigId2TypeLists.getOrDefault(channelMchConfigIdKey, Lists.newArrayList());
            // Rows are grouped by providerMchAppConfigId##mchAppConfigId, so each pair of
            // merchant-app configs becomes one binding that lists its channel types as a set.
            Map<String, Set<Integer>> mchAppConfigId2Types = appChannelTypeExtendList.stream()
                .collect(Collectors.groupingBy(a -> StringUtils.join(new Object[]{a.getProviderMchAppConfigId(),a.getMchAppConfigId()},"##")
                    , Collectors.mapping(PayAppChannelType::getChannelType, Collectors.toSet())));
            mchAppConfigId2Types.forEach((key, types) -> {
                // A null provider id is joined as empty, so "##5" splits into "" and "5" and only
                // the merchant app lookup runs.
                String[] arr = key.split("##");
                AppChannelTypeDto dto = new AppChannelTypeDto();
                // An id that has no loaded merchant-app config, such as 0, gives empty app id and
                // name.
                if (StringUtils.isNotBlank(arr[0])) {
                    PayMchAppConfig providerMchAppConfig = id2MchAppConfig.get(Long.valueOf(arr[0]));
                    dto.setProviderAppId(Objects.nonNull(providerMchAppConfig)?providerMchAppConfig.getAppId():"");
                    dto.setProviderAppName(Objects.nonNull(providerMchAppConfig)?providerMchAppConfig.getAppName():"");
                }
                // The merchant app side is filled in the same way from the second part of the key.
                if (StringUtils.isNotBlank(arr[1])) {
                    PayMchAppConfig mchAppConfig = id2MchAppConfig.get(Long.valueOf(arr[1]));
                    dto.setAppId(Objects.nonNull(mchAppConfig)?mchAppConfig.getAppId():"");
                    dto.setAppName(Objects.nonNull(mchAppConfig)?mchAppConfig.getAppName():"");
                }
                dto.setChannelTypes(types);
                channelTypeDtos.add(dto);

            });
            item.setAppBind(channelTypeDtos);
            results.add(item);
        }
        return results;
    }

    /**
     * Deletes a config of the current tenant and, in the same transaction, its channel-type rows,
     * so both are removed or neither is.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(AppConfigDelReq req, Long operatorId) {
        log.info("del with req={}, operatorId={}", req, operatorId);
        req.validate();
        // 获取当前租户
        String appId = loginUtilsExt.getAppId();
        // A config that is missing or owned by another tenant is reported the same way, as not
        // found.
        PayAppConfigExtend configExtend = baseMapper.queryByNum(req.getNum());
        if (Objects.isNull(configExtend) || !Objects.equals(configExtend.getAppId(), appId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "配置不存在");
        }
        // The config row is deleted before its matching rows are searched; the values used in the
        // search come from the row already in memory.
        baseMapper.deleteById(configExtend);
        Long serviceProviderId = configExtend.getServiceProviderId();
        // The merchant config id is resolved from the stored num, falling back to 0 as
        // addAppConfig stores when no merchant config was found.
        PayMchConfig mchConfig = mchConfigMapper.queryByNum(configExtend.getMchConfigNum());
        Long mchConfigId = Objects.nonNull(mchConfig) ? mchConfig.getId() : 0L;
        // 删除应用通道支付类型
        LambdaQueryWrapper<PayAppChannelType> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayAppChannelType::getAppId, appId);
        lambdaQueryWrapper.eq(PayAppChannelType::getChannelCode, configExtend.getChannelCode());
        lambdaQueryWrapper.eq(PayAppChannelType::getIsDeleted, 0L);
        // With a positive provider id, only rows of that provider match; otherwise only rows that
        // do not use a service provider match.
        if (Objects.nonNull(serviceProviderId) && serviceProviderId > 0) {
            lambdaQueryWrapper.eq(PayAppChannelType::getServiceProviderId, serviceProviderId);
        } else {
            lambdaQueryWrapper.eq(PayAppChannelType::getUseServiceProvider, false);
        }
        // Rows must also carry the same merchant config id, so the same channel code used with
        // other merchants keeps its rows.
        lambdaQueryWrapper.eq(PayAppChannelType::getMchConfigId, mchConfigId);
        List<PayAppChannelType> payAppChannelTypes = payAppChannelTypeMapper.selectList(lambdaQueryWrapper);
        // The ids go through a Set and are deleted in one batch; when nothing matches, no delete
        // is issued.
        if (CollectionUtils.isNotEmpty(payAppChannelTypes)) {
            Set<Long> ids = payAppChannelTypes.stream().map(a -> a.getId()).collect(Collectors.toSet());
            // 批量删除
            payAppChannelTypeMapper.deleteBatchIds(ids);
        }
    }
}
