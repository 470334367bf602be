/*
 * Maintains payment configuration for corps. It links a corp to a pay app and records merchant
 * credentials, per-merchant app settings, app-level channel settings and enabled channel types.
 * Each channel type is mirrored into a per-corp channel table, which the list, switch, edit and
 * detail calls read. Writes run in a fixed order because each step needs the row before it: app,
 * merchant config, certificates, merchant-app config, app config, then channel type. Channel
 * configs can be gathered into named groups, one of them flagged default. Offline channel entries
 * of a group are kept as extension rows whose numbers are built from the group key.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.dto.request.PayCertBase64Dto;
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
import cn.mirevo.pay.business.dto.response.PayChannelItem;
import cn.mirevo.pay.business.dto.response.PayConfigChannelItem;
import cn.mirevo.pay.business.dto.response.PayConfigDetailResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroup;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDtoResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItemResp;
import cn.mirevo.pay.business.dto.response.PayConfigListResp;
import cn.mirevo.pay.business.dto.response.PayConfigPlainListResp;
import cn.mirevo.pay.business.dto.response.RefundMchInfo;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import cn.mirevo.pay.common.enums.AlipayCallType;
import cn.mirevo.pay.common.enums.CertBizType;
import cn.mirevo.pay.common.enums.MchAppType;
import cn.mirevo.pay.common.enums.MchType;
import cn.mirevo.pay.common.enums.PayAppType;
import cn.mirevo.pay.common.enums.PayCallbackType;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.IdGen;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeCondition;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeConfig;
import cn.mirevo.pay.dao.dto.PayAppChannelTypeExtend;
import cn.mirevo.pay.dao.dto.PayConfigGroupCondition;
import cn.mirevo.pay.dao.dto.PayConfigGroupExtCondition;
import cn.mirevo.pay.dao.dto.PayCorpAppChannelCondition;
import cn.mirevo.pay.dao.dto.PayCorpAppGroupDto;
import cn.mirevo.pay.dao.dto.RefundMchInfoDto;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.entity.PayConfigGroupDetail;
import cn.mirevo.pay.dao.entity.PayConfigGroupExt;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.dao.mapper.PayConfigGroupDetailMapper;
import cn.mirevo.pay.dao.mapper.PayConfigGroupExtMapper;
import cn.mirevo.pay.dao.mapper.PayConfigGroupMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.manager.payapp.dto.PayAppDto;
import cn.mirevo.pay.manager.payapp.dto.UploadPayCertDto;
import cn.mirevo.pay.manager.payapp.service.PayAppChannelTypeService;
import cn.mirevo.pay.manager.payapp.service.PayAppService;
import cn.mirevo.pay.manager.payapp.service.PayCertService;
import cn.mirevo.pay.manager.payapp.service.PayCorpAppService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scrmPayConfigService")
public class ScrmPayConfigServiceImpl implements ScrmPayConfigService {

    private static final Logger log = LoggerFactory.getLogger(ScrmPayConfigServiceImpl.class);

    /**
     * Source of the string numbers used for new rows; an app's num and appId are taken from
     * separate calls.
     */
    @Autowired
    private IdGen idGen;

    @Resource
    private PayAppMapper payAppMapper;

    @Resource
    private PayMchConfigMapper payMchConfigMapper;

    @Resource
    private PayMchAppConfigMapper payMchAppConfigMapper;

    @Resource
    private PayAppConfigMapper payAppConfigMapper;

    @Resource
    private PayCorpAppMapper payCorpAppMapper;

    @Resource
    private PayCertMapper payCertMapper;

    @Resource
    private PayAppChannelTypeMapper payAppChannelTypeMapper;

    @Resource
    private PayCorpAppChannelMapper payCorpAppChannelMapper;

    /**
     * Raw text of the pay-access-ips property. savePayApp stores it exactly as read, while
     * insertPayApp first splits it on ',', ';' or the full-width '；'.
     */
    @Value("${pay-access-ips}")
    private String accessIps;

    @Autowired
    private PayCorpAppService payCorpAppService;

    @Autowired
    private PayAppChannelTypeService payAppChannelTypeService;

    @Autowired
    private PayAppService payAppService;

    @Autowired
    private PayCertService payCertService;

    @Autowired
    private PayConfigGroupMapper payConfigGroupMapper;

    @Autowired
    private PayConfigGroupDetailMapper payConfigGroupDetailMapper;

    @Autowired
    private PayConfigGroupExtMapper payConfigGroupExtMapper;

    @Autowired
    private PayRefundMapper payRefundMapper;

    /**
     * Upserts a corp's single-merchant setup or, when isDeleted is 1, disables the corp's pay app,
     * all in one transaction. Returns the corp's app id, or null when a delete targets a corp with
     * no app link. Every row this path writes uses -1 as the operator id.
     */
    @Override
    @Transactional
    public String setConfig(ScrmPayConfigDto params) {
        log.info("set pay config params: {}", params);
        params.validate();

        String appId = null;
        // Deletion only sets enable=false on the linked app. Merchant, certificate and channel
        // rows stay as they are, and a later save brings the same app back through savePayApp,
        // which sets enable to true again.
        if (params.getIsDeleted() == 1) {
            PayCorpApp payCorpApp = payCorpAppMapper.queryByCorpId(params.getCorpId());
            if (payCorpApp == null) {
                log.info("pay corp app is null");
                return null;
            }

            PayApp payApp = payAppMapper.queryByAppId(payCorpApp.getAppId());
            if (Objects.nonNull(payApp)) {
                appId = payApp.getAppId();
                payApp.setEnable(false);
                payApp.setUpdateTime(LocalDateTime.now());
                payAppMapper.updateById(payApp);
            }
        } else {
            // 保存应用信息
            appId = savePayApp(params);
            // 保存商户基础配置
            PayMchConfig payMchConfig = savePayMchConfig(params, appId);
            // 保存支付证书信息
            savePayCert(params);
            // 保存子商户配置
            Long payMchAppConfigId = savePayMchAppConfig(params, -1L);
            // 保存应用支付商户信息
            savePayAppConfig(params.getPayType(), appId, payMchConfig.getNum(),
                -1L);
            // 保存应用能力信息
            savePayAppChannelType(params, appId, payMchConfig.getId(), payMchAppConfigId,
                -1L);
        }
        return appId;
    }

    /**
     * Finds or creates the pay app bound to the corp. A corp without a link gets a new INNER app
     * with Kafka callbacks, plus a pay_corp_app row that points at it. A corp with a link reuses
     * its app: the access list and name are overwritten, the deleted flag is cleared and the app
     * is re-enabled. Both paths leave the secret and public key blank.
     */
    private String savePayApp(ScrmPayConfigDto params) {
        // 查询pay_corp_app表获取appId
        PayCorpApp payCorpApp = payCorpAppMapper.queryByCorpId(params.getCorpId());
        LocalDateTime curTime = LocalDateTime.now();
        PayApp payApp = null;
        if (payCorpApp == null) {
            // 需要新建app
            payApp = new PayApp();
            payApp.setNum(idGen.getNum());
            payApp.setAppId(idGen.getNum());
            payApp.setBusinessName(params.getCorpName());
            payApp.setAccessIps(accessIps);
            payApp.setSecret("");
            payApp.setPublicKey("");
            payApp.setEnable(true);
            payApp.setCallbackType(PayCallbackType.KAFKA.getType());
            payApp.setCreateTime(curTime);
            payApp.setUpdateTime(curTime);
            payApp.setCreateBy(-1L);
            payApp.setUpdateBy(-1L);
            payApp.setIsDeleted(0L);
            payApp.setIsEncrypt(false);
            payApp.setType(PayAppType.INNER.getType());
            payAppMapper.insert(payApp);

            payCorpApp = new PayCorpApp();
            payCorpApp.setCorpId(params.getCorpId());
            payCorpApp.setAppId(payApp.getAppId());
            payCorpApp.setCorpName(params.getCorpName());
            payCorpApp.setCreateBy(-1L);
            payCorpApp.setCreateTime(curTime);
            payCorpApp.setUpdateTime(curTime);
            payCorpApp.setUpdateBy(-1L);
            payCorpApp.setIsDeleted(0L);
            payCorpAppMapper.insert(payCorpApp);
        } else {
            String appId = payCorpApp.getAppId();
            payApp = payAppMapper.queryByAppId(appId);
            payApp.setAccessIps(accessIps);
            payApp.setSecret("");
            payApp.setPublicKey("");
            payApp.setBusinessName(params.getCorpName());
            payApp.setIsDeleted(0L);
            payApp.setEnable(true);
            payApp.setUpdateTime(curTime);
            payAppMapper.updateById(payApp);
        }

        return payApp.getAppId();
    }

    private PayMchConfig savePayMchConfig(ScrmPayConfigDto params, String appId) {
        // Looks up the merchant by payId alone, not by app. A merchant id already registered under
        // another app is therefore reused, and its belongToAppId stays as it was. The channel
        // config JSON holds only mchId and key. On update it is rebuilt from scratch, so any other
        // keys stored earlier are dropped.
        PayMchConfig payMchConfig = payMchConfigMapper.queryChannelConfigByMchId(params.getPayId());
        LocalDateTime curTime = LocalDateTime.now();
        if (payMchConfig == null) {
            // 新增一条存
            payMchConfig = new PayMchConfig();
            payMchConfig.setNum(idGen.getNum());
            payMchConfig.setMchId(params.getPayId());
            payMchConfig.setChannelCode(params.getPayType());
            JSONObject map = new JSONObject();
            map.put("mchId", params.getPayId());
            map.put("key", params.getPaySecret());
            payMchConfig.setChannelConfig(map.toJSONString());
            payMchConfig.setCreateTime(curTime);
            payMchConfig.setUpdateTime(curTime);
            payMchConfig.setUpdateBy(-1L);
            payMchConfig.setCreateBy(-1L);
            payMchConfig.setIsDeleted(0L);
            payMchConfig.setType(MchType.COMMON.getType());
            payMchConfig.setName(params.getCorpName());
            payMchConfig.setBelongToAppId(appId);
            payMchConfigMapper.insert(payMchConfig);
        } else {
            JSONObject map = new JSONObject();
            map.put("mchId", params.getPayId());
            map.put("key", params.getPaySecret());
            payMchConfig.setChannelConfig(map.toJSONString());
            payMchConfig.setIsDeleted(0L);
            payMchConfig.setName(params.getCorpName());
            payMchConfig.setUpdateTime(curTime);
            payMchConfigMapper.updateById(payMchConfig);
        }

        return payMchConfig;
    }

    /**
     * Stores a certificate only for WeChat merchants that supply a certificate URL; an empty URL
     * or any other channel returns without touching the table. The whole file is read into memory
     * and stored under the fixed name apiclient_cert.p12, keyed by the merchant id with biz type
     * MCH_ID.
     */
    private void savePayCert(ScrmPayConfigDto params) {
        String urlStr = params.getPayCertUrl();
        if (StringUtils.isEmpty(urlStr)) {
            log.info("pay cert url is empty, payId: {}", params.getPayId());
            return;
        }
        if (Objects.equals(PayChannelCode.get(params.getPayType()), PayChannelCode.PAY_CHANNEL_CODE_WEIXIN)) {
            String fileName = "apiclient_cert.p12";
            byte[] bytes;
            try {
                // Any IO failure becomes a BusinessException with IO_ERROR. This includes a
                // malformed URL string, because MalformedURLException is an IOException.
                URL url = new URL(urlStr);
                bytes = IOUtils.toByteArray(url);
            } catch (IOException e) {
                log.error("get pay cert file error: ", e);
                throw new BusinessException(CommonErrorCode.IO_ERROR, e.getMessage());
            }
            LambdaQueryWrapper<PayCert> lambdaQueryWrapper = new LambdaQueryWrapper<>();
            lambdaQueryWrapper.eq(PayCert::getBizType, CertBizType.MCH_ID.getValue());
            lambdaQueryWrapper.eq(PayCert::getBizId, params.getPayId());
            lambdaQueryWrapper.eq(PayCert::getIsDeleted, 0L);
            List<PayCert> payCerts = payCertMapper.selectList(lambdaQueryWrapper);
            // Walks the merchant's live certificates. Rows named apiclient_cert.p12 get the new
            // bytes, and every other row is soft-deleted. Example: rows [apiclient_cert.p12,
            // key.pem] leave the first one refreshed and the second with isDeleted=1, and no
            // insert follows. If several rows share the fixed name, all of them are refreshed.
            boolean exist = false;
            if (CollectionUtils.isNotEmpty(payCerts)) {
                for (PayCert payCert : payCerts) {
                    if (payCert.getFileName().equals(fileName)) {
                        exist = true;
                        payCert.setUpdateTime(LocalDateTime.now());
                        payCert.setCertBlob(bytes);
                        payCertMapper.updateById(payCert);
                        continue;
                    } else {
                        payCert.setIsDeleted(1L);
                    }
                    payCert.setUpdateTime(LocalDateTime.now());
                    payCertMapper.updateById(payCert);
                }
            }
            // A new row is inserted only when no live row had the fixed name, so an existing
            // certificate is refreshed rather than added a second time.
            if (!exist) {
                PayCert payCert = new PayCert();
                payCert.setBizId(params.getPayId());
                payCert.setBizType(CertBizType.MCH_ID.getValue());
                payCert.setCertBlob(bytes);
                payCert.setChannelCode(params.getPayType());
                payCert.setFileName(fileName);
                payCert.setIsDeleted(0L);
                payCert.setCreateTime(LocalDateTime.now());
                payCert.setUpdateTime(LocalDateTime.now());
                payCertMapper.insert(payCert);
            }
        }
    }

    /**
     * Upserts the merchant-app link keyed by payId and appId. A new row is typed WX_OPEN_ACCOUNT,
     * with config {"appId": <appId>}. An existing row only gets the corp name and audit fields, so
     * its type and config keep their first values. Returns the row id, which setConfig passes on
     * to savePayAppChannelType as mchAppConfigId.
     */
    private Long savePayMchAppConfig(ScrmPayConfigDto params, Long operatorId) {
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.queryByMchIdAndAppId(params.getPayId(),
            params.getAppId());
        LocalDateTime curTime = LocalDateTime.now();
        if (payMchAppConfig == null) {
            payMchAppConfig = new PayMchAppConfig();
            payMchAppConfig.setChannelCode(params.getPayType());
            payMchAppConfig.setMchId(params.getPayId());
            payMchAppConfig.setAppId(params.getAppId());
            payMchAppConfig.setAppName(params.getCorpName());
            payMchAppConfig.setType(MchAppType.WX_OPEN_ACCOUNT.getType());
            JSONObject map = new JSONObject();
            map.put("appId", params.getAppId());
            payMchAppConfig.setConfig(map.toJSONString());
            payMchAppConfig.setCreateBy(operatorId);
            payMchAppConfig.setUpdateBy(operatorId);
            payMchAppConfig.setCreateTime(curTime);
            payMchAppConfig.setUpdateTime(curTime);
            payMchAppConfig.setIsDeleted(0L);
            payMchAppConfigMapper.insert(payMchAppConfig);
        } else {
            payMchAppConfig.setAppName(params.getCorpName());
            payMchAppConfig.setUpdateTime(curTime);
            payMchAppConfig.setUpdateBy(operatorId);
            payMchAppConfigMapper.updateById(payMchAppConfig);
        }
        return payMchAppConfig.getId();
    }

    /**
     * Upserts the app's config row for one channel code and merchant config num. New rows start
     * with zero pay and refund rates. Updates refresh only the audit fields and mchConfigNum,
     * leaving the rates as they were. Both setConfig (operator -1) and addConfig (request
     * operator) call it.
     */
    private void savePayAppConfig(String channelCode, String appId, String payMchConfigNum, Long operatorId) {
        PayAppConfig payAppConfig = payAppConfigMapper.queryChannelCodeConfigByAppId(appId, channelCode,
            payMchConfigNum);
        LocalDateTime curTime = LocalDateTime.now();
        if (payAppConfig == null) {
            payAppConfig = new PayAppConfig();
            payAppConfig.setAppId(appId);
            payAppConfig.setChannelCode(channelCode);
            payAppConfig.setRefundRate(BigDecimal.ZERO);
            payAppConfig.setPayRate(BigDecimal.ZERO);
            payAppConfig.setCreateTime(curTime);
            payAppConfig.setUpdateTime(curTime);
            payAppConfig.setCreateBy(operatorId);
            payAppConfig.setUpdateBy(operatorId);
            payAppConfig.setNum(idGen.getNum());
            payAppConfig.setMchConfigNum(payMchConfigNum);
            payAppConfigMapper.insert(payAppConfig);
        } else {
            payAppConfig.setUpdateTime(curTime);
            payAppConfig.setUpdateBy(operatorId);
            payAppConfig.setMchConfigNum(payMchConfigNum);
            payAppConfigMapper.updateById(payAppConfig);
        }
    }

    /**
     * Ensures the app has a WEIXIN_JSAPI channel type under the request's pay type; no other
     * channel type is created on this path. A new row is enabled, default, without a service
     * provider and at zero rate. An existing row is re-pointed at the current merchant and
     * merchant-app configs. No per-corp mirror row is written here, unlike
     * checkAndInsertPayAppChannelType.
     */
    private void savePayAppChannelType(ScrmPayConfigDto params, String appId, Long mchConfigId, Long mchAppConfigId,
                                       Long operatorId) {
        // The lookup key is app, channel code and the fixed JSAPI type, so repeated saves for the
        // same app and code reuse one row.
        PayAppChannelTypeConfig config = payAppChannelTypeMapper.queryChannelTypeConfig(appId, params.getPayType(),
            PayChannelType.WEIXIN_JSAPI.getValue());
        LocalDateTime curTime = LocalDateTime.now();
        if (config == null) {
            PayAppChannelType channelType = new PayAppChannelType();
            channelType.setAppId(appId);
            channelType.setChannelCode(params.getPayType());
            channelType.setChannelType(PayChannelType.WEIXIN_JSAPI.getValue());
            channelType.setEnable(true);
            channelType.setCreateTime(curTime);
            channelType.setUpdateTime(curTime);
            channelType.setUpdateBy(operatorId);
            channelType.setCreateBy(operatorId);
            channelType.setIsDeleted(0L);
            channelType.setNum(idGen.getNum());
            channelType.setUseServiceProvider(false);
            channelType.setPayRate(BigDecimal.ZERO);
            channelType.setIsDefault(true);
            channelType.setMchConfigId(mchConfigId);
            channelType.setMchAppConfigId(mchAppConfigId);
            payAppChannelTypeMapper.insert(channelType);
        } else {
            config.setUpdateTime(curTime);
            config.setUpdateBy(operatorId);
            config.setMchConfigId(mchConfigId);
            config.setMchAppConfigId(mchAppConfigId);
            payAppChannelTypeMapper.updateById(config);
        }
    }

    /**
     * Pages through channel configs grouped by corp, merchant, merchant app and service-provider
     * flag, then attaches each group's channel items. One page costs four queries: the group rows,
     * their count, the merchant names, and the channel rows of all groups at once. The results are
     * joined in memory by string keys.
     */
    @Override
    public PayConfigListResp queryConfigList(PayConfigListReq req) {
        log.info("queryConfigList with req={}", req);
        req.validate();
        PayConfigListResp resp = new PayConfigListResp();
        PayCorpAppChannelCondition condition = new PayCorpAppChannelCondition();
        condition.setCorpId(req.getCorpId());
        condition.setEnable(req.getEnable());
        condition.setMchId(req.getMchId());
        condition.setMchAppId(req.getMchAppId());
        condition.setChannelType(req.getPayChannelType());
        PageDto pageDto = new PageDto();
        // Paging from the request applies only when both start and pageSize are present; otherwise
        // page 1 with 20 rows is used. start is passed through as the page number.
        if (Objects.nonNull(req.getStart()) && Objects.nonNull(req.getPageSize())) {
            pageDto.setPageSize(req.getPageSize());
            pageDto.setPageNum(req.getStart());
        } else {
            pageDto.setPageSize(20);
            pageDto.setPageNum(1);
        }
        condition.setPageDto(pageDto);

        List<PayCorpAppGroupDto> corpAppGroupDtos = payCorpAppChannelMapper.queryByCondition(condition);
        // The count uses the same condition as the page query, so pageDto reports the total across
        // all pages and the current page's size separately.
        Integer count = payCorpAppChannelMapper.countByCondition(condition);
        pageDto.setCurPageCount(CollectionUtils.size(corpAppGroupDtos));
        pageDto.setCount(count);
        List<PayConfigGroup> list = Lists.newArrayList();
        List<PayMchConfig> mchConfigs = corpAppGroupDtos.stream().map(dto -> {
            PayMchConfig payMchConfig = new PayMchConfig();
            payMchConfig.setMchId(dto.getMchId());
            payMchConfig.setBelongToAppId(dto.getAppId());
            return payMchConfig;
        }).collect(Collectors.toList());
        // Names are keyed appId$$mchId, so app a1 and merchant m1 give a1$$m1. Collectors.toMap
        // throws IllegalStateException if two returned configs produce the same key. A group whose
        // key is absent gets an empty name.
        Map<String, String> appIdMchId2Name = payMchConfigMapper.queryList(mchConfigs).stream().collect(Collectors
            .toMap(config -> String.format("%s$$%s", config.getBelongToAppId(), config.getMchId()),
                config -> config.getName()));
        List<PayCorpAppChannel> payCorpAppChannelList = payCorpAppChannelMapper.queryByGroup(corpAppGroupDtos);
        // Channels are bucketed by corpId$$mchId$$mchAppId$$flag, the same format built for each
        // group below, e.g. c1$$m1$$w1$$0. A null part is rendered as the text null in both
        // places, so such keys still match.
        Map<String, List<PayCorpAppChannel>> key2List = payCorpAppChannelList.stream()
            .collect(Collectors.groupingBy(channel ->
                String.format("%s$$%s$$%s$$%s", channel.getCorpId(), channel.getMchId(), channel.getMchAppId(), channel.getUserServiceProvider())));
        for (PayCorpAppGroupDto corpAppGroupDto : corpAppGroupDtos) {
            PayConfigGroup group = new PayConfigGroup();
            group.setAppId(corpAppGroupDto.getAppId());
            group.setPayChannelCode(corpAppGroupDto.getChannelCode());
            // PayChannelCode.get must resolve every stored channel code, since getDesc is called
            // directly on its result.
            group.setPayChannelServiceName(PayChannelCode.get(corpAppGroupDto.getChannelCode()).getDesc());
            group.setMchId(corpAppGroupDto.getMchId());
            group.setMchAppId(corpAppGroupDto.getMchAppId());
            group.setUseServiceProvider(corpAppGroupDto.getUseServiceProvider());
            String appMchKey = String.format("%s$$%s", corpAppGroupDto.getAppId(), corpAppGroupDto.getMchId());
            group.setMchName(appIdMchId2Name.getOrDefault(appMchKey, ""));
            group.setCorpId(corpAppGroupDto.getCorpId());
            String key = String.format("%s$$%s$$%s$$%s", corpAppGroupDto.getCorpId(), corpAppGroupDto.getMchId(),
                corpAppGroupDto.getMchAppId(),corpAppGroupDto.getUseServiceProvider());
            // A group with no matching channel rows gets an empty ability list rather than null.
            List<PayChannelItem> payChannelItemList = key2List.getOrDefault(key, Lists.newArrayList()).stream().map(channel -> {
                PayChannelItem item = new PayChannelItem();
                item.setPayChannelType(channel.getChannelType());
                item.setEnable(channel.getEnable());
                item.setNum(channel.getNum());
                item.setCreateTime(DateUtil.asDate(channel.getCreateTime()));
                item.setUpdateTime(DateUtil.asDate(channel.getUpdateTime()));
                return item;
            }).collect(Collectors.toList());
            group.setAbilityList(payChannelItemList);
            list.add(group);
        }
        resp.setPageDto(pageDto);
        resp.setList(list);
        return resp;
    }

    /**
     * Returns one flat item per channel config of a corp, filtered by the request. An unpaged call
     * without a merchant-name filter also appends one item per offline channel type. Each such
     * item comes from the group's extension row when one exists, and is synthesised otherwise. A
     * paged call or a name-filtered call lists only the stored channels.
     */
    @Override
    public PayConfigPlainListResp queryConfigPlainList(PayConfigListReq req) {
        log.info("queryConfigPlainList with req={}", req);
        req.validate();

        PayConfigPlainListResp resp = new PayConfigPlainListResp();

        List<String> mchIds = null;
        // A merchant-name filter is first turned into merchant ids: corp, then app ids, then
        // merchant ids whose config matches the name. If either step finds nothing, the response
        // returns at once with neither list nor page set.
        if (StringUtils.isNotBlank(req.getMchName())){
            // 根据商户名称先获取对应的商户ID
            Set<String> appIds = payCorpAppMapper.queryAppIdsByCorpId(req.getCorpId());
            if (CollectionUtils.isEmpty(appIds)){
                return resp;
            }

            mchIds = payMchConfigMapper.queryMchIdsByAppIdsAndName(appIds,req.getMchName());
            if (CollectionUtils.isEmpty(mchIds)){
                log.info("根据mchName:{}未查询到记录",req.getMchName());
                return resp;
            }
        }

        PayCorpAppChannelCondition condition = new PayCorpAppChannelCondition();
        condition.setCorpId(req.getCorpId());
        condition.setEnable(req.getEnable());
        condition.setMchId(req.getMchId());
        condition.setMchAppId(req.getMchAppId());
        condition.setChannelType(req.getPayChannelType());
        // Unlike queryConfigList, this condition keeps only rows with isDeleted 0, and it can be
        // narrowed to the merchant ids resolved above.
        condition.setIsDeleted(NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isNotEmpty(mchIds)){
            condition.setMchIds(mchIds);
        }
        // pageDto stays null unless both start and pageSize are given. A null pageDto means the
        // whole result is read in one query, and it is also what enables the offline section
        // below.
        PageDto pageDto = null;
        if (Objects.nonNull(req.getStart()) && Objects.nonNull(req.getPageSize())) {
            pageDto = new PageDto();
            pageDto.setPageSize(req.getPageSize());
            pageDto.setPageNum(req.getStart());
        }
        condition.setPageDto(pageDto);
        List<PayCorpAppChannel> payCorpAppChannelList = payCorpAppChannelMapper.query(condition);
        if (pageDto != null) {
            pageDto.setCount(payCorpAppChannelMapper.count(condition));
            pageDto.setCurPageCount(CollectionUtils.size(payCorpAppChannelList));
        } // 这里留着处理分页，线下的处理只在一页

        resp.setPageDto(pageDto);
        // Extension rows are loaded only for unpaged calls, filtered by corp, group key and
        // channel type, and they are used only by the offline section.
        List<PayConfigGroupExt> payConfigGroupExts = null;
        if (Objects.isNull(pageDto)){
            PayConfigGroupExtCondition configGroupExtCondition = new PayConfigGroupExtCondition();
            configGroupExtCondition.setCorpId(req.getCorpId());
            configGroupExtCondition.setGroupKey(req.getGroupKey());
            configGroupExtCondition.setChannelType(req.getPayChannelType());
            payConfigGroupExts = payConfigGroupExtMapper.query(configGroupExtCondition);
        }

        // The merchant name shown per item is PayMchAppConfig.appName, fetched in one batch by id.
        // Null and non-positive ids are skipped, and their items get an empty name.
        List<Long> mchAppConfigIds = payCorpAppChannelList.stream()
                .map(PayCorpAppChannel::getMchAppConfigId)
                .filter(Objects::nonNull)
                .filter(id -> id > 0L)
                .distinct()
                .collect(Collectors.toList());
        Map<Long, String> mchAppConfigId2Name = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(mchAppConfigIds)) {
            List<PayMchAppConfig> appConfigs = payMchAppConfigMapper.selectBatchIds(mchAppConfigIds);
            if (CollectionUtils.isNotEmpty(appConfigs)) {
                for (PayMchAppConfig c : appConfigs) {
                    mchAppConfigId2Name.put(c.getId(), StringUtils.defaultString(c.getAppName()));
                }
            }
        }
        List<PayConfigChannelItem> list = Lists.newArrayList();
        resp.setList(list);
        for (PayCorpAppChannel payCorpAppChannel : payCorpAppChannelList) {
            PayConfigChannelItem item = new PayConfigChannelItem();
            item.setAppId(payCorpAppChannel.getAppId());
            item.setEnable(payCorpAppChannel.getEnable());
            item.setMchAppId(payCorpAppChannel.getMchAppId());
            item.setCorpId(payCorpAppChannel.getCorpId());
            item.setNum(payCorpAppChannel.getNum());
            item.setPayChannelServiceName(PayChannelCode.get(payCorpAppChannel.getChannelCode()).getDesc());
            item.setPayChannelCode(payCorpAppChannel.getChannelCode());
            String mchName = mchAppConfigId2Name.getOrDefault(payCorpAppChannel.getMchAppConfigId(), "");
            item.setMchName(mchName);
            item.setPayChannelType(payCorpAppChannel.getChannelType());
            item.setUseServiceProvider(payCorpAppChannel.getUserServiceProvider());
            item.setMchId(payCorpAppChannel.getMchId());
            list.add(item);
        }

        // 构造线下
        if (Objects.isNull(pageDto) && StringUtils.isEmpty(req.getMchName())) {
            // Offline items are added only when the call is unpaged and has no merchant-name
            // filter. Extension rows are grouped by group key, and only the requested key's rows
            // are used.
            Map<String, List<PayConfigGroupExt>> groupKey2Exts = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(payConfigGroupExts)) {
                for (PayConfigGroupExt payConfigGroupExt : payConfigGroupExts) {
                    List<PayConfigGroupExt> groupExtList = groupKey2Exts.getOrDefault(payConfigGroupExt.getGroupKey(),
                        Lists.newArrayList());
                    groupExtList.add(payConfigGroupExt);
                    groupKey2Exts.put(payConfigGroupExt.getGroupKey(), groupExtList);
                }
            }
            List<PayConfigGroupExt> payConfigGroupExtList = groupKey2Exts.getOrDefault(req.getGroupKey(),
                Lists.newArrayList());
            // Indexed by channel type. Two extension rows of the same type in one group would make
            // toMap throw IllegalStateException.
            Map<Integer, PayConfigGroupExt> channelType2Ext = payConfigGroupExtList.stream().collect(Collectors
                .toMap(ext -> ext.getChannelType(), Function.identity()));
            // Offline types are the PayChannelType constants whose service code equals the offline
            // channel code. One item is emitted for each of them, in enum order.
            List<PayChannelType> offlineChannelTypes = Arrays.stream(PayChannelType.values())
                .filter(type -> Objects
                    .equals(type.getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_OFFLINE.getValue()))
                .collect(Collectors.toList());

            for (PayChannelType offlineChannelType : offlineChannelTypes) {
                PayConfigGroupExt ext = channelType2Ext.get(offlineChannelType.getValue());
                PayConfigChannelItem item = new PayConfigChannelItem();
                // Without a stored extension row, num is synthesised as $$<code>$$<type>; code C
                // and type 7 give $$C$$7. editConfigGroup recognises the $$ prefix and turns such
                // a num into an extension row. Offline items are reported with enable 0 in both
                // branches.
                if (Objects.isNull(ext)) {
                    item.setNum("$$" + offlineChannelType.getServiceCode() + "$$" + offlineChannelType.getValue());
                    item.setPayChannelCode(offlineChannelType.getServiceCode());
                    item.setPayChannelType(offlineChannelType.getValue());
                    item.setEnable(0);
                    item.setCorpId(req.getCorpId());
                } else {
                    item.setNum(ext.getNum());
                    item.setPayChannelCode(ext.getChannelCode());
                    item.setPayChannelType(ext.getChannelType());
                    item.setCorpId(ext.getCorpId());
                    item.setEnable(0);
                }
                list.add(item);
            }
        }
        return resp;
    }

    /**
     * Returns the corp's app ids as a set. The empty case is a new HashSet, and addConfig relies
     * on that because it adds the freshly created app id to it.
     */
    private Set<String> queryAppIds(String corpId) {
        List<PayCorpApp> payCorpApps = payCorpAppService.queryByCorpId(corpId);
        if (CollectionUtils.isEmpty(payCorpApps)) {
            return Sets.newHashSet();
        }
        return payCorpApps.stream().map(corpApp -> corpApp.getAppId()).collect(Collectors.toSet());
    }

    /**
     * Adds a merchant channel configuration for a corp, first creating and linking a pay app when
     * the corp has none. The lexicographically smallest app id is used, e.g. {"b2","a9"} selects
     * a9. Whether the merchant already has channel types under the corp's apps decides how
     * certificates and the merchant config id are handled. Both branches find or insert the
     * merchant config, app config, merchant-app config and channel type in that order.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addConfig(PayConfigAddReq req) {
        log.info("addConfig with req={}", req);
        req.validate();
        Set<String> appIds = queryAppIds(req.getCorpId());
        if (CollectionUtils.isEmpty(appIds)) {
            PayApp payApp = insertPayApp(req);
            payCorpAppService.addRelate(req.getCorpId(), payApp);
            appIds.add(payApp.getAppId());
        }

        PayAppChannelTypeCondition condition = new PayAppChannelTypeCondition();
        condition.setAppIds(appIds);
        condition.setMchId(req.getMchId());
        List<PayAppChannelTypeExtend> extendList = payAppChannelTypeService.queryByCondition(condition);

        // First configuration for this merchant: any supplied certificates are stored without a
        // comparison, and the channel type points at the merchant config found or created just
        // below.
        if (CollectionUtils.isEmpty(extendList)) {
            Optional<String> appIdOptional = appIds.stream().sorted().findFirst();
            Preconditions.checkArgument(appIdOptional.isPresent());
            String selectedAppId = appIdOptional.get();
            deleteOldCertAndInsertNewCert(req.getPayCerts(), req.getMchId(), req.getAppId(), req.getPayChannelType());

            PayMchConfig payMchConfig = checkAndInsertPayMchConfig(req, selectedAppId);
            savePayAppConfig(PayChannelType.get(req.getPayChannelType()).getServiceCode(), selectedAppId,
                payMchConfig.getNum(), req.getOperatorId());
            PayMchAppConfig payMchAppConfig = checkAndInsertPayMchAppConfig(req);
            checkAndInsertPayAppChannelType(selectedAppId, req, payMchConfig.getId(), payMchAppConfig.getId());
        } else {
            Optional<String> appIdOptional = appIds.stream().sorted().findFirst();
            Preconditions.checkArgument(appIdOptional.isPresent());
            String selectedAppId = appIdOptional.get();
            boolean changed = false;
            // Merchant already configured: certificates are rewritten only when some were supplied
            // and payCertService reports that they differ from the stored ones.
            if (CollectionUtils.isNotEmpty(req.getPayCerts())) {
                changed = payCertService.checkChanged(PayChannelType.get(req.getPayChannelType()), req.getMchId(),
                    req.getAppId(), req.getPayCerts());
            }
            if (changed) {
                deleteOldCertAndInsertNewCert(req.getPayCerts(), req.getMchId(), req.getAppId(),
                    req.getPayChannelType());
            }

            PayMchConfig payMchConfig = checkAndInsertPayMchConfig(req, selectedAppId);
            savePayAppConfig(PayChannelType.get(req.getPayChannelType()).getServiceCode(), selectedAppId,
                payMchConfig.getNum(), req.getOperatorId());
            PayMchAppConfig payMchAppConfig = checkAndInsertPayMchAppConfig(req);
            // The channel type takes the merchant config id of the first existing channel row for
            // this merchant, not the id returned by checkAndInsertPayMchConfig above. That lookup
            // searched all of the corp's apps, while the one above searched only the selected app.
            Long mchConfigId = extendList.get(0).getMchConfigId();
            Long mchAppConfigId = payMchAppConfig.getId();
            checkAndInsertPayAppChannelType(selectedAppId, req, mchConfigId, mchAppConfigId);
        }
    }

    /**
     * Finds the merchant config by app, merchant id and channel code, and inserts one if absent.
     * An existing row is returned unchanged, so a new secret or name in the request is not written
     * here. The JSON depends on the channel: WeChat stores mchId and key; Alipay stores mchId only
     * when a secret is given, otherwise {}; CMB stores its full credential set; other codes store
     * {}.
     */
    private PayMchConfig checkAndInsertPayMchConfig(PayConfigAddReq req, String selectedAppId) {
        PayMchConfig payMchConfig = payMchConfigMapper.queryByAppIdAndMchId(selectedAppId, req.getMchId(),
            PayChannelType.get(req.getPayChannelType()).getServiceCode());
        if (Objects.isNull(payMchConfig)) {
            LocalDateTime curTime = LocalDateTime.now();
            payMchConfig = new PayMchConfig();
            payMchConfig.setNum(idGen.getNum());
            payMchConfig.setMchId(req.getMchId());
            payMchConfig.setChannelCode(PayChannelType.get(req.getPayChannelType()).getServiceCode());
            JSONObject map = new JSONObject();
            if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue(), PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
                map.put("mchId", req.getMchId());
                map.put("key", req.getSecret());
            } else if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue(), PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
                if (StringUtils.isNotBlank(req.getSecret())) {
                    map.put("mchId", req.getMchId());
                }
            } else if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_CMB.getValue(), PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
                map.put("merId", req.getMchId());
                map.put("appId", req.getAppId());
                map.put("appSecret", req.getAppSecret());
                map.put("privateKey", req.getPrivateKey());
                map.put("cmbPublicKey", req.getCmbPublicKey());
                map.put("subMerId", req.getSubMerId());
                map.put("subStoreId", req.getSubStoreId());
                map.put("userId", req.getUserId());
                map.put("termId", req.getTermId());
                map.put("wechatSid", req.getWechatSid());
                map.put("alipaySid", req.getAlipaySid());
            }
            payMchConfig.setChannelConfig(map.toJSONString());
            payMchConfig.setCreateTime(curTime);
            payMchConfig.setUpdateTime(curTime);
            payMchConfig.setUpdateBy(req.getOperatorId());
            payMchConfig.setCreateBy(req.getOperatorId());
            payMchConfig.setIsDeleted(0L);
            payMchConfig.setType(MchType.COMMON.getType());
            payMchConfig.setName(req.getMchName());
            payMchConfig.setBelongToAppId(selectedAppId);
            payMchConfigMapper.insert(payMchConfig);
        }
        return payMchConfig;
    }

    /**
     * Decodes each base64 certificate and passes the batch to payCertService.insertCert for the
     * channel. It does nothing for an empty list or for channels other than WeChat and Alipay.
     * WeChat certificates are keyed by merchant id with biz type MCH_ID. Alipay certificates are
     * keyed by the merchant-side app id with biz type APP_ID.
     */
    private void deleteOldCertAndInsertNewCert(List<PayCertBase64Dto> payCertBase64Dtos, String mchId, String appId,
                                               Integer payChannelType) {
        if (CollectionUtils.isEmpty(payCertBase64Dtos)) {
            return;
        }

        String channelCode = PayChannelType.get(payChannelType).getServiceCode();
        if (!Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue()) &&
            !Objects.equals(channelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue())) {
            return;
        }
        List<UploadPayCertDto> dtos = Lists.newArrayList();
        for (PayCertBase64Dto payCert : payCertBase64Dtos) {
            byte[] bytes = payCertService.base64Decode(payCert.getCertBase64());
            UploadPayCertDto dto = new UploadPayCertDto();
            dto.setCertBytes(bytes);
            dto.setChannelCode(PayChannelType.get(payChannelType).getServiceCode());
            if (Objects.equals(PayChannelType.get(payChannelType).getServiceCode(),
                PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue())) {
                dto.setBizType(CertBizType.MCH_ID);
                dto.setBizId(mchId);
            } else if (Objects
                .equals(PayChannelType.get(payChannelType).getServiceCode(), PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue())) {
                dto.setBizType(CertBizType.APP_ID);
                dto.setBizId(appId);
            }
            dto.setFileName(payCert.getCertName());
            dtos.add(dto);
        }
        payCertService.insertCert(PayChannelCode.get(PayChannelType.get(payChannelType).getServiceCode()), dtos);
    }

    /**
     * Returns the channel type matching merchant, app, merchant app and channel type, or inserts
     * one. Only a newly inserted row also gets its per-corp mirror through
     * insertPayCorpAppChannel. When rows already exist, the first one is returned and the mirror
     * is left alone. New rows are non-default, which makes their mirror start with enable 0.
     */
    private PayAppChannelType checkAndInsertPayAppChannelType(String appId, PayConfigAddReq req, Long mchConfigId,
                                                              Long mchAppConfigId) {
        PayAppChannelTypeCondition condition = new PayAppChannelTypeCondition();
        condition.setMchId(req.getMchId());
        condition.setAppIds(Sets.newHashSet(appId));
        condition.setMchAppId(req.getAppId());
        condition.setChannelType(req.getPayChannelType());
        List<PayAppChannelTypeExtend> payAppChannelTypes = payAppChannelTypeMapper.queryByCondition(condition);
        if (CollectionUtils.isEmpty(payAppChannelTypes)) {
            LocalDateTime curTime = LocalDateTime.now();
            PayAppChannelType channelType = new PayAppChannelType();
            channelType.setAppId(appId);
            channelType.setChannelCode(PayChannelType.get(req.getPayChannelType()).getServiceCode());
            channelType.setChannelType(req.getPayChannelType());
            channelType.setEnable(true);
            channelType.setCreateTime(curTime);
            channelType.setUpdateTime(curTime);
            channelType.setUpdateBy(req.getOperatorId());
            channelType.setCreateBy(req.getOperatorId());
            channelType.setIsDeleted(0L);
            channelType.setNum(idGen.getNum());
            channelType.setUseServiceProvider(false);
            channelType.setPayRate(BigDecimal.ZERO);
            channelType.setIsDefault(false);
            channelType.setMchConfigId(mchConfigId);
            channelType.setMchAppConfigId(mchAppConfigId);
            payAppChannelTypeMapper.insert(channelType);

            insertPayCorpAppChannel(req.getCorpId(), channelType);
            return channelType;
        }

        return payAppChannelTypes.get(0);
    }

    /**
     * Copies a channel type into the per-corp channel table. The merchant id and merchant app id
     * are resolved through the config ids, and a missing config yields an empty string. enable
     * mirrors isDefault (true gives 1), and the service-provider flag becomes 0 or 1. Both Boolean
     * flags are unboxed, so they must be non-null on the channel type.
     */
    private void insertPayCorpAppChannel(String corpId, PayAppChannelType payAppChannelType) {
        PayMchConfig payMchConfig = payMchConfigMapper.selectById(payAppChannelType.getMchConfigId());
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.selectById(payAppChannelType.getMchAppConfigId());
        PayCorpAppChannel item = new PayCorpAppChannel();
        item.setNum(idGen.getNum());
        item.setCorpId(corpId);
        item.setAppId(payAppChannelType.getAppId());
        item.setChannelCode(payAppChannelType.getChannelCode());
        item.setChannelType(payAppChannelType.getChannelType());
        if (Objects.nonNull(payMchConfig)){
            item.setMchId(payMchConfig.getMchId());
        }else {
            item.setMchId("");
        }
        if (Objects.nonNull(payMchAppConfig)){
            item.setMchAppId(payMchAppConfig.getAppId());
        }else {
            item.setMchAppId("");
        }
        item.setUserServiceProvider(payAppChannelType.getUseServiceProvider() ? 1 : 0);
        item.setServiceProviderId(payAppChannelType.getServiceProviderId());
        item.setProviderMchAppConfigId(payAppChannelType.getProviderMchAppConfigId());
        item.setEnable(payAppChannelType.getIsDefault() ? 1 : 0);
        item.setMchConfigId(payAppChannelType.getMchConfigId());
        item.setMchAppConfigId(payAppChannelType.getMchAppConfigId());
        item.setCreateBy(payAppChannelType.getCreateBy());
        item.setCreateTime(payAppChannelType.getCreateTime());
        item.setUpdateBy(payAppChannelType.getUpdateBy());
        item.setUpdateTime(payAppChannelType.getUpdateTime());
        item.setIsDeleted(0L);
        payCorpAppChannelMapper.insertOrUpdate(item);
    }

    /**
     * Finds the merchant-app config by merchant id and app id only, so an existing row of any
     * channel is returned unchanged. Otherwise the type starts as WX_DEV_PLATFORM and is refined
     * by channel: WEIXIN_JSAPI gives WX_OPEN_ACCOUNT, WEIXIN_WEAPPLET gives WX_APPLET, and Alipay
     * gives ALIPAY. Other WeChat types, CMB and unmatched codes keep WX_DEV_PLATFORM, and
     * unmatched codes get an empty config.
     */
    private PayMchAppConfig checkAndInsertPayMchAppConfig(PayConfigAddReq req) {
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.queryByMchIdAndAppId(req.getMchId(), req.getAppId());
        if (Objects.isNull(payMchAppConfig)) {
            payMchAppConfig = new PayMchAppConfig();
            payMchAppConfig.setChannelCode(PayChannelType.get(req.getPayChannelType()).getServiceCode());
            payMchAppConfig.setMchId(req.getMchId());
            payMchAppConfig.setAppId(req.getAppId());
            payMchAppConfig.setAppName(req.getMchName());
            JSONObject map = new JSONObject();
            Integer type = MchAppType.WX_DEV_PLATFORM.getType();
            switch (PayChannelCode.get(PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
                case PAY_CHANNEL_CODE_WEIXIN:
                    if (Objects.equals(req.getPayChannelType(), PayChannelType.WEIXIN_JSAPI.getValue())) {
                        type = MchAppType.WX_OPEN_ACCOUNT.getType();
                    } else if (Objects.equals(req.getPayChannelType(), PayChannelType.WEIXIN_WEAPPLET.getValue())) {
                        type = MchAppType.WX_APPLET.getType();
                    }
                    map.put("appId", req.getAppId());
                    break;
                // Alipay configs use certificate mode. The app certificate name comes from the
                // request, the platform public and root certificates use fixed file names, the app
                // private key is stored under APP_PRIVATE_KEY, and the request secret becomes
                // appAuthToken.
                case PAY_CHANNEL_CODE_ALIPAY:
                    if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue(),
                        PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
                        type = MchAppType.ALIPAY.getType();
                    }
                    map.put("appId", req.getAppId());
                    map.put("callType", AlipayCallType.CERT_MODE.getType());
                    map.put("APP_PRIVATE_KEY", req.getAlipayAppPrivateKey());
                    map.put("appCertPath", req.findAlipayAppCert());
                    map.put("publicCertPath", "alipayCertPublicKey_RSA2.crt");
                    map.put("rootCertPath", "alipayRootCert.crt");
                    map.put("appAuthToken", req.getSecret());
                    break;
                case PAY_CHANNEL_CODE_CMB:
                    map.put("appId", req.getAppId());
                    break;
                default:
                    break;
            }
            payMchAppConfig.setType(type);
            LocalDateTime curTime = LocalDateTime.now();
            payMchAppConfig.setConfig(map.toJSONString());
            payMchAppConfig.setCreateBy(req.getOperatorId());
            payMchAppConfig.setUpdateBy(req.getOperatorId());
            payMchAppConfig.setCreateTime(curTime);
            payMchAppConfig.setUpdateTime(curTime);
            payMchAppConfig.setIsDeleted(0L);
            payMchAppConfigMapper.insert(payMchAppConfig);
        }
        return payMchAppConfig;
    }

    /**
     * Creates an app through PayAppService with Kafka callbacks and a blank secret and key, using
     * separate idGen draws for num and appId. The access list is split from pay-access-ips;
     * "x;y,z" becomes [x, y, z]. The app is then read back by app id, so the caller receives the
     * stored entity.
     */
    private PayApp insertPayApp(PayConfigAddReq req) {
        String appId = idGen.getNum();
        PayAppDto payAppDto = new PayAppDto();
        payAppDto.setNum(idGen.getNum());
        payAppDto.setAppId(appId);
        payAppDto.setAccessIps(Arrays.stream(accessIps.split("[;,；]")).collect(Collectors.toList()));
        payAppDto.setBusinessName(req.getBusinessName());
        payAppDto.setCallbackType(PayCallbackType.KAFKA.getType());
        payAppDto.setEnable(true);
        payAppDto.setSecret("");
        payAppDto.setPublicKey("");
        payAppDto.setEnable(true);
        payAppDto.setCallbackType(PayCallbackType.KAFKA.getType());
        payAppService.add(payAppDto, req.getOperatorId());
        return payAppMapper.queryByAppId(appId);
    }

    /**
     * Edits the configuration addressed by corp and num. Channel type, merchant id and merchant
     * app id come from the stored mirror row rather than the request, and the request is validated
     * against them. Work then branches on the stored channel code: WeChat, Alipay and CMB each
     * update their own fields, while any other code changes only the name.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modConfig(PayConfigModReq req) {
        log.info("modConfig with req={}", req);
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getCorpId()), "corpId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num 不能为空");
        // The lookup uses both corp and num, so a num that belongs to another corp is reported as
        // not existing.
        PayCorpAppChannel payCorpAppChannel = payCorpAppChannelMapper.queryByNum(req.getCorpId(), req.getNum());
        if (Objects.isNull(payCorpAppChannel)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "商户支付配置" + req.getNum() + "不存在");
        }
        Integer payChannelType = payCorpAppChannel.getChannelType();
        String mchId = payCorpAppChannel.getMchId();
        String mchAppId = payCorpAppChannel.getMchAppId();

        req.validate(payChannelType, mchAppId);

        Long mchConfigId = payCorpAppChannel.getMchConfigId();
        Long mchAppConfigId = payCorpAppChannel.getMchAppConfigId();
        PayMchConfig payMchConfig = payMchConfigMapper.selectById(mchConfigId);
        PayMchAppConfig payMchAppConfig = payMchAppConfigMapper.selectById(mchAppConfigId);

        // 更新商户名称
        if (StringUtils.isNotBlank(req.getMchName())) {
            // A blank name leaves both configs alone. A new name of at most 64 characters is
            // written separately to the merchant config and the merchant-app config, each only if
            // it differs there.
            Preconditions.checkArgument(StringUtils.length(req.getMchName()) <= 64, "商户名称长度不超过64");
            if (!Objects.equals(payMchConfig.getName(), req.getMchName())) {
                payMchConfig.setName(req.getMchName());
                payMchConfig.setUpdateBy(req.getOperatorId());
                payMchConfigMapper.updateById(payMchConfig);
            }

            if (!Objects.equals(payMchAppConfig.getAppName(), req.getMchName())) {
                payMchAppConfig.setAppName(req.getMchName());
                payMchAppConfig.setUpdateBy(req.getOperatorId());
                payMchAppConfigMapper.updateById(payMchAppConfig);
            }
        }

        String channelConfig = payMchConfig.getChannelConfig();
        String config = payMchAppConfig.getConfig();
        // WeChat keeps its key in the merchant channel config JSON. The key is replaced whenever
        // it differs from the request, which includes a null request secret. Certificates are
        // rewritten only when payCertService reports a change.
        if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_WEIXIN.getValue(), payCorpAppChannel.getChannelCode())) {
            JSONObject jsonObject = JSONObject.parseObject(channelConfig);
            String secret = jsonObject.getString("key");
            if (!Objects.equals(secret, req.getSecret())) {
                jsonObject.put("key", req.getSecret());
                payMchConfig.setChannelConfig(jsonObject.toJSONString());
                payMchConfig.setUpdateBy(req.getOperatorId());
                payMchConfigMapper.updateById(payMchConfig);
            }

            boolean changed = payCertService.checkChanged(PayChannelType.get(payChannelType), mchId, mchAppId,
                req.getPayCerts());
            if (changed) {
                deleteOldCertAndInsertNewCert(req.getPayCerts(), mchId, mchAppId, payChannelType);
            }
        } else if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue(),
                   payCorpAppChannel.getChannelCode())) {
            // Alipay certificates must number three when any are supplied. Private key, auth token
            // and app certificate name live in the merchant-app config JSON, and that row is
            // written once at the end if any of the three changed.
            if (CollectionUtils.isNotEmpty(req.getPayCerts())){
                Preconditions.checkArgument(CollectionUtils.size(req.getPayCerts()) == 3,
                        "支付宝证书文件有3个，请确认");
            }
            boolean payMchAppConfigChanged = false;
            JSONObject payMchAppConfigObject = JSONObject.parseObject(config);
            String appPrivateKey = payMchAppConfigObject.getString("APP_PRIVATE_KEY");
            if (!Objects.equals(appPrivateKey, req.getAlipayAppPrivateKey())) {
                payMchAppConfigObject.put("APP_PRIVATE_KEY", req.getAlipayAppPrivateKey());
                payMchAppConfigChanged = true;
            }
            String secret = payMchAppConfigObject.getString("appAuthToken");
            if (!Objects.equals(secret, req.getSecret())) {
                payMchAppConfigObject.put("appAuthToken", req.getSecret());
                payMchAppConfigChanged = true;
            }

            String appCertPath = payMchAppConfigObject.getString("appCertPath");
            String newAppCertName = req.findAlipayAppCert(payChannelType);
            if (!Objects.equals(appCertPath, newAppCertName)) {
                payMchAppConfigObject.put("appCertPath", newAppCertName);
                payMchAppConfigChanged = true;
            }

            if (payMchAppConfigChanged) {
                payMchAppConfig.setConfig(payMchAppConfigObject.toJSONString());
                payMchAppConfig.setUpdateBy(req.getOperatorId());
                payMchAppConfigMapper.updateById(payMchAppConfig);
            }

            // The change check is only logged. deleteOldCertAndInsertNewCert is called either way,
            // and it returns at once when no certificates were sent.
            boolean changed = payCertService.checkChanged(PayChannelType.get(payChannelType),
                mchId, mchAppId, req.getPayCerts());
            log.info("Check changed:{}",  changed);
            deleteOldCertAndInsertNewCert(req.getPayCerts(), mchId, mchAppId, payChannelType);
        } else if (Objects.equals(PayChannelCode.PAY_CHANNEL_CODE_CMB.getValue(), payCorpAppChannel.getChannelCode())) {
            // CMB credentials live in the merchant channel config JSON, which is parsed or started
            // empty. Each field is replaced only when the request value is non-blank and differs
            // from the stored one. The two sid fields use a non-null test instead, so an empty
            // string can overwrite them.
            boolean changed = false;
            JSONObject jsonObject =
                StringUtils.isNotBlank(channelConfig) ? JSONObject.parseObject(channelConfig) : new JSONObject();
            // A new merchant id is written to the merchant config (also as merId), the
            // merchant-app config and the mirror row. changed is set, so the merchant config row
            // is saved with its new mchId in the block below.
            if (StringUtils.isNotBlank(req.getMchId()) && !Objects.equals(payMchConfig.getMchId(), req.getMchId())) {
                payMchConfig.setMchId(req.getMchId());
                jsonObject.put("merId", req.getMchId());
                changed = true;
                payMchAppConfig.setMchId(req.getMchId());
                payMchAppConfigMapper.updateById(payMchAppConfig);
                payCorpAppChannel.setMchId(req.getMchId());
                payCorpAppChannelMapper.updateById(payCorpAppChannel);
            }

            if (StringUtils.isNotBlank(req.getAppSecret()) &&!Objects.equals(jsonObject.getString("appSecret"), req.getAppSecret())) {
                jsonObject.put("appSecret", req.getAppSecret());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getPrivateKey()) && !Objects.equals(jsonObject.getString("privateKey"), req.getPrivateKey())) {
                jsonObject.put("privateKey", req.getPrivateKey());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getCmbPublicKey()) &&!Objects.equals(jsonObject.getString("cmbPublicKey"), req.getCmbPublicKey())) {
                jsonObject.put("cmbPublicKey", req.getCmbPublicKey());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getSubMerId()) &&!Objects.equals(jsonObject.getString("subMerId"), req.getSubMerId())) {
                jsonObject.put("subMerId", req.getSubMerId());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getSubStoreId()) &&!Objects.equals(jsonObject.getString("subStoreId"), req.getSubStoreId())) {
                jsonObject.put("subStoreId", req.getSubStoreId());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getUserId()) &&!Objects.equals(jsonObject.getString("userId"), req.getUserId())) {
                jsonObject.put("userId", req.getUserId());
                changed = true;
            }

            if (StringUtils.isNotBlank(req.getTermId()) &&!Objects.equals(jsonObject.getString("termId"), req.getTermId())) {
                jsonObject.put("termId", req.getTermId());
                changed = true;
            }

            if (req.getWechatSid() != null &&!Objects.equals(jsonObject.getString("wechatSid"), req.getWechatSid())) {
                jsonObject.put("wechatSid", req.getWechatSid());
                changed = true;
            }

            if (req.getAlipaySid() != null &&!Objects.equals(jsonObject.getString("alipaySid"), req.getAlipaySid())) {
                jsonObject.put("alipaySid", req.getAlipaySid());
                changed = true;
            }

            if (changed) {
                payMchConfig.setChannelConfig(jsonObject.toJSONString());
                payMchConfig.setUpdateBy(req.getOperatorId());
                payMchConfigMapper.updateById(payMchConfig);
            }

            // A new app id replaces appId in the merchant-app config JSON, the row's appId column,
            // and the mirror row's mchAppId.
            if (StringUtils.isNotBlank(req.getAppId()) && !Objects.equals(payMchAppConfig.getAppId(), req.getAppId())) {
                JSONObject appConfigJson =
                    StringUtils.isNotBlank(config) ? JSONObject.parseObject(config) : new JSONObject();
                appConfigJson.put("appId", req.getAppId());
                payMchAppConfig.setConfig(appConfigJson.toJSONString());
                payMchAppConfig.setAppId(req.getAppId());
                payMchAppConfig.setUpdateBy(req.getOperatorId());
                payMchAppConfigMapper.updateById(payMchAppConfig);

                payCorpAppChannel.setMchAppId(req.getAppId());
                payCorpAppChannelMapper.updateById(payCorpAppChannel);
            }
        }
    }

    /**
     * Sets the enable flag of one mirror row, writing only when the value differs. It throws
     * PARAM_ERROR when corp and num match nothing. Only the per-corp channel table changes; the
     * channel type row is not touched.
     */
    @Override
    public void switchEnable(PayConfigSwitchReq req) {
        log.info("switchEnable with req={}", req);
        req.validate();
        PayCorpAppChannel payCorpAppChannel = payCorpAppChannelMapper.queryByNum(req.getCorpId(), req.getNum());
        if (Objects.nonNull(payCorpAppChannel)) {
            if (!Objects.equals(payCorpAppChannel.getEnable(), req.getEnable())) {
                payCorpAppChannel.setEnable(req.getEnable());
                payCorpAppChannelMapper.updateById(payCorpAppChannel);
                log.info("switchEnable success,req={}", req);
            } else {
                log.info("switchEnable not need,req={}", req);
            }
            return;
        }
        throw new BusinessException(CommonErrorCode.PARAM_ERROR, "商户支付配置" + req.getNum() + "不存在");
    }

    /**
     * Creates a group when groupKey is blank, or updates the group whose num equals groupKey. It
     * then syncs the group's channel members and offline extension rows to the submitted nums. The
     * group name serves as the lookup key, both for the checks at the start and for re-reading the
     * saved row. The name must therefore be unique within the corp.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editConfigGroup(PayConfigGroupAddReq req) {
        log.info("editConfigGroup with req={}", req);
        req.validate();

        cn.mirevo.pay.dao.entity.PayConfigGroup oldPayConfigGroup = payConfigGroupMapper.queryByCorpAndGroupName(req.getCorpId(), req.getGroupName());
        // An existing default group with this name cannot be saved as non-default.
        if (Objects.nonNull(oldPayConfigGroup)
                && Objects.equals(oldPayConfigGroup.getIsDefault(), 1)
                && Objects.equals(req.getIsDefault(), 0)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户至少要有一个默认支付主体");
        }

        // A group found by this name must be the group being edited. Creating a group with a name
        // already in use also fails here, because a blank groupKey never equals the existing num.
        if (Objects.nonNull(oldPayConfigGroup)
                && !oldPayConfigGroup.getNum().equals(req.getGroupKey())) {
            log.info("oldPayConfigGroupNum:{}与修改后的名称重复", oldPayConfigGroup.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付主体名称已存在");
        }

        // An update writes only name and default flag through updateGroupInfoByNum. A create
        // inserts a fresh row with a new num.
        if (StringUtils.isNotBlank(req.getGroupKey())) {
            payConfigGroupMapper
                .updateGroupInfoByNum(req.getGroupName(), req.getIsDefault(), req.getGroupKey());
        } else {
            cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup = new cn.mirevo.pay.dao.entity.PayConfigGroup();
            payConfigGroup.setCorpId(req.getCorpId());
            payConfigGroup.setIsDefault(req.getIsDefault());
            payConfigGroup.setGroupName(req.getGroupName());
            payConfigGroup.setCreateBy(req.getOperatorId());
            payConfigGroup.setCreateTime(LocalDateTime.now());
            payConfigGroup.setIsDeleted(NumberUtils.LONG_ZERO);
            payConfigGroup.setNum(idGen.getNum());
            payConfigGroupMapper.insertManual(payConfigGroup);
        }

        // The row is re-read by name to get the num and id of the group just inserted or updated.
        cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup = payConfigGroupMapper
            .queryByCorpAndGroupName(req.getCorpId(), req.getGroupName());
        // When the group is saved as default, updateToNotDefault runs with the corp and this
        // group's id. It comes after the save so that the id is known.
        if (Objects.equals(req.getIsDefault(), 1)){
            payConfigGroupMapper.updateToNotDefault(req.getCorpId(),payConfigGroup.getId());
        }

        // Members are diffed by channel-config id. Old [1,2] against new [2,3] deletes 1, inserts
        // 3 and leaves 2 as it is. The same submitted list also carries extension and synthesised
        // nums, which the loop further down handles.
        List<Long> payCorpAppChannelIds = payCorpAppChannelMapper.queryByNums(req.getCorpId(), req.getPayCorpAppChannelNums());
        List<Long> oldPayCorpAppChannelIds = payConfigGroupDetailMapper
            .queryPayCorpAppChannelIdsByGroupKey(req.getCorpId(), payConfigGroup.getNum());
        Collection<Long> deletePayCorpAppChannelIds = CollectionUtils.subtract(oldPayCorpAppChannelIds,
            payCorpAppChannelIds);
        Collection<Long> insertPayCorpAppChannelIds = CollectionUtils.subtract(payCorpAppChannelIds,
            oldPayCorpAppChannelIds);
        if (CollectionUtils.isNotEmpty(deletePayCorpAppChannelIds)) {
            payConfigGroupDetailMapper.delete(new LambdaQueryWrapper<PayConfigGroupDetail>()
                .eq(PayConfigGroupDetail::getCorpId, req.getCorpId())
                .eq(PayConfigGroupDetail::getGroupKey, payConfigGroup.getNum())
                .in(PayConfigGroupDetail::getCorpAppChannelId, deletePayCorpAppChannelIds));
        }
        if (CollectionUtils.isNotEmpty(insertPayCorpAppChannelIds)) {
            List<PayConfigGroupDetail> list = Lists.newArrayList();
            for (Long payCorpAppChannelId : insertPayCorpAppChannelIds) {
                PayConfigGroupDetail detail = new PayConfigGroupDetail();
                detail.setCorpId(req.getCorpId());
                detail.setCreateBy(req.getOperatorId());
                detail.setCreateTime(LocalDateTime.now());
                detail.setIsDeleted(NumberUtils.LONG_ZERO);
                detail.setNum(idGen.getNum());
                detail.setUpdateBy(req.getOperatorId());
                detail.setUpdateTime(LocalDateTime.now());
                detail.setGroupKey(payConfigGroup.getNum());
                detail.setCorpAppChannelId(payCorpAppChannelId);
                list.add(detail);
            }
            payConfigGroupDetailMapper.batchInsert(list);
        }

        String groupKey = payConfigGroup.getNum();
        PayConfigGroupExtCondition condition = new PayConfigGroupExtCondition();
        condition.setCorpId(req.getCorpId());
        condition.setGroupKey(groupKey);
        List<PayConfigGroupExt> oldExtList = payConfigGroupExtMapper.query(condition);
        // The group's stored extension rows, keyed by num. Entries removed from this map below are
        // kept, and whatever remains afterwards is deleted.
        Map<String, PayConfigGroupExt> num2ExtItem = oldExtList.stream()
            .collect(Collectors.toMap(PayConfigGroupExt::getNum, ext -> ext));
        List<PayConfigGroupExt> addExt = Lists.newArrayList();
        // Each submitted num is sorted. One that starts with the group key names a stored
        // extension row, which is kept. One that starts with $$ is a synthesised offline entry:
        // $$C$$7 splits into ["", "C", "7"] and becomes an extension with num <groupKey>$$C$$7.
        // The type part must be numeric for Integer.valueOf. Any other num is a regular channel
        // config covered by the member diff.
        for (String payCorpAppChannelNum : req.getPayCorpAppChannelNums()) {
            if (payCorpAppChannelNum.startsWith(groupKey)) {
                num2ExtItem.remove(payCorpAppChannelNum);
                continue;
            }
            if (payCorpAppChannelNum.startsWith("$$")) {
                String[] arr = payCorpAppChannelNum.split("\\$\\$");
                PayConfigGroupExt extItem = new PayConfigGroupExt();
                extItem.setGroupKey(groupKey);
                extItem.setChannelCode(arr[1]);
                extItem.setChannelType(Integer.valueOf(arr[2]));
                extItem.setCorpId(req.getCorpId());
                extItem.setNum(groupKey + "$$" + extItem.getChannelCode() + "$$" + extItem.getChannelType());
                extItem.setIsDeleted(NumberUtils.LONG_ZERO);
                extItem.setCreateBy(req.getOperatorId());
                extItem.setUpdateBy(req.getOperatorId());
                extItem.setCreateTime(LocalDateTime.now());
                extItem.setUpdateTime(LocalDateTime.now());
                log.info("newExt={}", extItem);
                addExt.add(extItem);
            }
        }

        // Leftover extension rows are deleted by num alone, with no corp condition.
        if (MapUtils.isNotEmpty(num2ExtItem)) {
            // 把不在这个列表中的删除
            payConfigGroupExtMapper.delete(new LambdaQueryWrapper<PayConfigGroupExt>()
                .in(PayConfigGroupExt::getNum, num2ExtItem.keySet()));
        }

        if (CollectionUtils.isNotEmpty(addExt)) {
            payConfigGroupExtMapper.batchInsert(addExt);
        }
    }

    /**
     * Removes a group's member rows, the group row and its extension rows, each matched by corp
     * and group key, in one transaction. No default check is made, so a corp's default group can
     * be removed here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteConfigGroup(PayConfigGroupReq req) {
        log.info("deleteConfigGroup with req={}", req);
        req.validate();
        payConfigGroupDetailMapper.delete(new LambdaQueryWrapper<PayConfigGroupDetail>()
            .eq(PayConfigGroupDetail::getCorpId, req.getCorpId())
            .eq(PayConfigGroupDetail::getGroupKey, req.getGroupKey()));
        payConfigGroupMapper.delete(new LambdaQueryWrapper<cn.mirevo.pay.dao.entity.PayConfigGroup>()
            .eq(cn.mirevo.pay.dao.entity.PayConfigGroup::getCorpId, req.getCorpId())
            .eq(cn.mirevo.pay.dao.entity.PayConfigGroup::getNum, req.getGroupKey()));
        payConfigGroupExtMapper.delete(new LambdaQueryWrapper<PayConfigGroupExt>()
            .eq(PayConfigGroupExt::getCorpId, req.getCorpId())
            .eq(PayConfigGroupExt::getGroupKey, req.getGroupKey()));
    }

    /**
     * Lists groups matching the name query, the keys and the corp. When the request carries a
     * pageDto, the results are paged and the count fields are filled in place. Each group's items
     * come from a separate queryConfigGroupItems call with no paging or channel-type filter, so
     * the detail and merchant lookups run once per group.
     */
    @Override
    public PayConfigGroupDtoResp queryConfigGroup(PayConfigGroupQuery req) {
        log.info("queryConfigGroup with req={}", req);
        req.validate();
        PayConfigGroupDtoResp resp = new PayConfigGroupDtoResp();
        List<PayConfigGroupDto> resultList = Lists.newArrayList();
        resp.setList(resultList);

        PayConfigGroupCondition condition = new PayConfigGroupCondition();
        condition.setGroupNameQuery(req.getGroupNameQuery());
        condition.setGroupKeys(req.getGroupKeys());
        condition.setCorpId(req.getCorpId());
        condition.setPageDto(req.getPageDto());
        if (Objects.nonNull(req.getIsIncludeDeleted())){
            condition.setIsIncludeDeleted(req.getIsIncludeDeleted());
        }
        List<cn.mirevo.pay.dao.entity.PayConfigGroup> payConfigGroupList = payConfigGroupMapper.query(condition);
        log.info("query result={}", JacksonUtil.obj2Str(payConfigGroupList));
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCount(payConfigGroupMapper.count(condition));
            req.getPageDto().setCurPageCount(CollectionUtils.size(payConfigGroupList));
            resp.setPageDto(req.getPageDto());
        }
        for (cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup : payConfigGroupList) {
            PayConfigGroupDto dto = new PayConfigGroupDto();
            dto.setGroupName(payConfigGroup.getGroupName());
            dto.setGroupKey(payConfigGroup.getNum());
            dto.setIsDefault(payConfigGroup.getIsDefault());
            PayConfigGroupReq groupItemReq = new PayConfigGroupReq();
            groupItemReq.setGroupKey(payConfigGroup.getNum());
            groupItemReq.setCorpId(req.getCorpId());
            PayConfigGroupItemResp groupItemResp = queryConfigGroupItems(groupItemReq);
            dto.setDetail(groupItemResp.getList());
            resultList.add(dto);
        }
        return resp;
    }

    /**
     * Lists the channel configs in one group, optionally filtered by channel type and paged. An
     * empty result returns before counting, leaving the page object's count fields as the caller
     * set them. Merchant names come from one batch lookup by merchant id. When several configs
     * share a merchant id, the first one returned supplies the name.
     */
    @Override
    public PayConfigGroupItemResp queryConfigGroupItems(PayConfigGroupReq req) {
        log.info("queryConfigGroupItems with req={}", req);
        req.validate();

        PayConfigGroupItemResp resp = new PayConfigGroupItemResp();
        List<PayConfigGroupItem> list = Lists.newArrayList();
        resp.setList(list);
        resp.setPageDto(req.getPageDto());

        cn.mirevo.pay.dao.dto.PayConfigGroupQuery query = new cn.mirevo.pay.dao.dto.PayConfigGroupQuery();
        query.setGroupNameQuery(null);
        query.setGroupKey(req.getGroupKey());
        query.setChannelCode(null);
        query.setChannelType(req.getChannelType());
        query.setPageDto(req.getPageDto());
        query.setCorpId(req.getCorpId());
        List<cn.mirevo.pay.dao.dto.PayConfigGroupItem> result = payConfigGroupDetailMapper.queryList(query);
        if (CollectionUtils.isEmpty(result)) {
            return resp;
        }
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCount(payConfigGroupDetailMapper.countList(query));
            req.getPageDto().setCurPageCount(CollectionUtils.size(result));
            resp.setPageDto(req.getPageDto());
        }

        Set<String> mchIds = Sets.newHashSet();
        for (cn.mirevo.pay.dao.dto.PayConfigGroupItem item : result) {
            mchIds.add(item.getMchId());
        }
        Map<String, PayMchConfig> mchId2MchConfig = payMchConfigMapper.queryByMchIds(mchIds)
            .stream().collect(Collectors.toMap(PayMchConfig::getMchId,
                Function.identity(), (a, b) -> a));
        for (cn.mirevo.pay.dao.dto.PayConfigGroupItem payConfigGroupItem : result) {
            PayConfigGroupItem item = new PayConfigGroupItem();
            item.setGroupKey(payConfigGroupItem.getGroupKey());
            item.setPayChannelCode(payConfigGroupItem.getChannelCode());
            item.setPayChannelType(payConfigGroupItem.getChannelType());
            PayMchConfig payMchConfig = mchId2MchConfig.get(payConfigGroupItem.getMchId());
            item.setMchName(Objects.nonNull(payMchConfig) ? payMchConfig.getName() : "");
            item.setAppId(payConfigGroupItem.getAppId());
            item.setCorpId(payConfigGroupItem.getCorpId());
            item.setMchId(payConfigGroupItem.getMchId());
            item.setMchAppId(payConfigGroupItem.getMchAppId());
            item.setNum(payConfigGroupItem.getCorpAppChannelNum());
            item.setUseServiceProvider(payConfigGroupItem.getUserServiceProvider());
            item.setPayChannelServiceName(PayChannelCode.get(payConfigGroupItem.getChannelCode()).getDesc());
            item.setEnable(payConfigGroupItem.getEnable());
            list.add(item);
        }
        return resp;
    }

    /**
     * Returns the items of the corp's default group, unpaged. The result is an empty list, never
     * null, when there is no default group or the group has no items.
     */
    @Override
    public List<PayConfigGroupItem> queryDefaultConfigGroupItems(PayConfigBaseReq req) {
        log.info("queryDefaultConfigGroupItems with req={}", req);
        req.validate();
        cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup = payConfigGroupMapper.queryDefaultGroup(req.getCorpId());
        if (Objects.isNull(payConfigGroup)) {
            return Lists.newArrayList();
        }

        PayConfigGroupReq payConfigGroupReq = new PayConfigGroupReq();
        payConfigGroupReq.setCorpId(req.getCorpId());
        payConfigGroupReq.setGroupKey(payConfigGroup.getNum());
        PayConfigGroupItemResp resp = queryConfigGroupItems(payConfigGroupReq);
        if (Objects.nonNull(resp) && CollectionUtils.isNotEmpty(resp.getList())) {
            return resp.getList();
        }
        return Lists.newArrayList();
    }

    /**
     * Returns the num of the corp's default group. Preconditions throws IllegalArgumentException
     * when the corp has none.
     */
    @Override
    public String getDefaultGroupKey(PayConfigBaseReq req) {
        log.info("getDefaultGroupKey with req={}", req);
        req.validate();
        cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup = payConfigGroupMapper.queryDefaultGroup(req.getCorpId());
        Preconditions.checkArgument(Objects.nonNull(payConfigGroup), "商户未配置默认支付主体");
        return payConfigGroup.getNum();
    }

    /**
     * Batch form of queryConfigGroup for the given keys, using one group query, one detail query
     * and one merchant lookup. Empty input gives an immutable empty list. If none of the found
     * groups has details, the result is empty even though the groups exist.
     */
    @Override
    public List<PayConfigGroupDto> queryConfigGroupByGroupKeys(Set<String> payGroupKeys) {
        log.info("queryConfigGroupByGroupKeys with payGroupKeys={}", payGroupKeys);
        if (CollectionUtils.isEmpty(payGroupKeys)) {
            return Collections.emptyList();
        }

        List<PayConfigGroupDto> payConfigGroupDtos = Lists.newArrayList();

        List<cn.mirevo.pay.dao.entity.PayConfigGroup> payConfigGroupList = payConfigGroupMapper.queryByGroupKeys(payGroupKeys);
        if (CollectionUtils.isEmpty(payConfigGroupList)) {
            log.info("根据payGroupKeys:{}未查询到记录", payGroupKeys);
            return payConfigGroupDtos;
        }
        List<cn.mirevo.pay.dao.dto.PayConfigGroupItem> payConfigGroupItems = payConfigGroupDetailMapper.queryListByGroupKeys(payGroupKeys);
        if (CollectionUtils.isEmpty(payConfigGroupItems)) {
            log.info("根据payGroupKeys:{}未查询到明细", payGroupKeys);
            return payConfigGroupDtos;
        }

        Set<String> mchIds = payConfigGroupItems.stream().map(cn.mirevo.pay.dao.dto.PayConfigGroupItem::getMchId).collect(Collectors.toSet());

        Map<String, PayMchConfig> mchId2MchConfig = payMchConfigMapper.queryByMchIds(mchIds).stream().collect(
            Collectors.toMap(PayMchConfig::getMchId, Function.identity(), (a, b) -> a));

        List<PayConfigGroupItem> groupItems = Lists.newArrayList();
        for (cn.mirevo.pay.dao.dto.PayConfigGroupItem payConfigGroupItem : payConfigGroupItems) {
            PayConfigGroupItem item = new PayConfigGroupItem();
            item.setGroupKey(payConfigGroupItem.getGroupKey());
            item.setPayChannelCode(payConfigGroupItem.getChannelCode());
            item.setPayChannelType(payConfigGroupItem.getChannelType());
            PayMchConfig payMchConfig = mchId2MchConfig.get(payConfigGroupItem.getMchId());
            item.setMchName(Objects.nonNull(payMchConfig) ? payMchConfig.getName() : "");
            item.setAppId(payConfigGroupItem.getAppId());
            item.setCorpId(payConfigGroupItem.getCorpId());
            item.setMchId(payConfigGroupItem.getMchId());
            item.setMchAppId(payConfigGroupItem.getMchAppId());
            item.setNum(payConfigGroupItem.getCorpAppChannelNum());
            item.setUseServiceProvider(payConfigGroupItem.getUserServiceProvider());
            item.setPayChannelServiceName(PayChannelCode.get(payConfigGroupItem.getChannelCode()).getDesc());
            item.setEnable(payConfigGroupItem.getEnable());
            groupItems.add(item);
        }

        // Details are bucketed by group key and attached in the order the group query returned the
        // groups. A group without items gets a null detail, because the map has no entry for it.
        Map<String, List<PayConfigGroupItem>> groupKey2List = groupItems.stream().collect(Collectors.groupingBy(PayConfigGroupItem::getGroupKey));
        for (cn.mirevo.pay.dao.entity.PayConfigGroup payConfigGroup : payConfigGroupList) {

            PayConfigGroupDto dto = new PayConfigGroupDto();
            dto.setGroupName(payConfigGroup.getGroupName());
            dto.setGroupKey(payConfigGroup.getNum());
            dto.setIsDefault(payConfigGroup.getIsDefault());
            dto.setDetail(groupKey2List.get(payConfigGroup.getNum()));
            payConfigGroupDtos.add(dto);
        }

        return payConfigGroupDtos;
    }

    /**
     * Maps refund serial numbers to merchant id and name in one query. Empty input or no matches
     * give an immutable empty list, and serial numbers with no match are simply absent from the
     * result.
     */
    @Override
    public List<RefundMchInfo> getRefundMchInfo(Set<String> refundSerialNos) {
        log.info("getRefundMchInfo with refundSerialNos={}", refundSerialNos);
        if (CollectionUtils.isEmpty(refundSerialNos)){
            return Collections.emptyList();
        }

        List<RefundMchInfoDto> refundMchInfoDtos = payRefundMapper.queryBySerialNos(refundSerialNos);
        if (CollectionUtils.isEmpty(refundMchInfoDtos)){
            return Collections.emptyList();
        }

        return refundMchInfoDtos.stream().map(dto -> {
            RefundMchInfo refundMchInfo = new RefundMchInfo();
            refundMchInfo.setRefundSerialNo(dto.getRefundSerialNo());
            refundMchInfo.setMchId(dto.getMchId());
            refundMchInfo.setMchName(dto.getMchName());
            return refundMchInfo;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the editable fields of one configuration, or null when the request, the mirror row
     * or the merchant config is missing. The CMB credential keys are read from the merchant
     * channel config JSON. WeChat and Alipay configs lack most of these keys, so those fields stay
     * null.
     */
    @Override
    public PayConfigDetailResp getConfigDetail(PayConfigDetailReq req) {
        if (req == null) {
            return null;
        }
        req.validate();

        PayCorpAppChannel payCorpAppChannel = payCorpAppChannelMapper.queryByNum(req.getCorpId(), req.getNum());
        if (payCorpAppChannel == null) {
            return null;
        }

        PayMchConfig payMchConfig = payMchConfigMapper.selectById(payCorpAppChannel.getMchConfigId());
        if (payMchConfig == null) {
            return null;
        }

        PayConfigDetailResp resp = new PayConfigDetailResp();
        resp.setNum(payCorpAppChannel.getNum());
        resp.setPayChannelType(payCorpAppChannel.getChannelType());
        resp.setMchId(payMchConfig.getMchId());
        resp.setMchName(payMchConfig.getName());

        String channelConfig = payMchConfig.getChannelConfig();
        if (StringUtils.isNotBlank(channelConfig)) {
            JSONObject json = JSONObject.parseObject(channelConfig);
            resp.setAppId(json.getString("appId"));
            resp.setAppSecret(json.getString("appSecret"));
            resp.setPrivateKey(json.getString("privateKey"));
            resp.setCmbPublicKey(json.getString("cmbPublicKey"));
            resp.setSubMerId(json.getString("subMerId"));
            resp.setSubStoreId(json.getString("subStoreId"));
            resp.setUserId(json.getString("userId"));
            resp.setTermId(json.getString("termId"));
            resp.setWechatSid(json.getString("wechatSid"));
            resp.setAlipaySid(json.getString("alipaySid"));
            // appId falls back to the mirror row's merchant app id when the JSON has no appId, and
            // also when the channel config is blank.
            if (StringUtils.isBlank(resp.getAppId())) {
                resp.setAppId(payCorpAppChannel.getMchAppId());
            }
        } else {
            resp.setAppId(payCorpAppChannel.getMchAppId());
        }

        return resp;
    }
}
