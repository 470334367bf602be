/*
 * Integration tests that run custom mapper statements against the configured database, tagging
 * every row with a nanoTime suffix so the queries match only this run's rows. The first test
 * chains app, corp-app, merchant config, merchant-app config, app config and channel-type rows.
 * Each insert fills the entity's generated id, and that id or number is fed into the next row, so
 * the order of inserts matters. The second test builds a corp channel, a default group, a group
 * detail and a group ext row, then checks the list and condition queries that join them.
 */
package cn.mirevo.pay.dao.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.dao.dto.PayConfigGroupExtCondition;
import cn.mirevo.pay.dao.dto.PayConfigGroupItem;
import cn.mirevo.pay.dao.dto.PayConfigGroupQuery;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayConfigGroup;
import cn.mirevo.pay.dao.entity.PayConfigGroupDetail;
import cn.mirevo.pay.dao.entity.PayConfigGroupExt;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PayApplication.class)
class ConfigMapperTest {

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test gets its
     * own suffix. The two tests therefore never see each other's rows, and repeated runs against
     * one database do not collide.
     */
    private final String uid = String.valueOf(System.nanoTime());

    @Autowired
    private PayAppMapper payAppMapper;
    @Autowired
    private PayCorpAppMapper payCorpAppMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayAppConfigMapper payAppConfigMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayCorpAppChannelMapper payCorpAppChannelMapper;
    @Autowired
    private PayConfigGroupMapper payConfigGroupMapper;
    @Autowired
    private PayConfigGroupDetailMapper payConfigGroupDetailMapper;
    @Autowired
    private PayConfigGroupExtMapper payConfigGroupExtMapper;

    @Test
    void appAndMerchantStatements() {
        String appId = "app" + uid;
        PayApp payApp = new PayApp();
        payApp.setAppId(appId);
        payApp.setIsDeleted(1L);
        payAppMapper.insert(payApp);
        // 已删除的业务线也要查到,调用方自己判断
        assertEquals(1L, payAppMapper.queryByAppId(appId).getIsDeleted());

        // Two corp-app rows share one corp id, inserted in the order "b"+appId then appId. The
        // lookup below passes only if it returns the second-inserted app id for that corp.
        for (String id : new String[] {"b" + appId, appId}) {
            PayCorpApp corpApp = new PayCorpApp();
            corpApp.setCorpId("corp" + uid);
            corpApp.setAppId(id);
            payCorpAppMapper.insert(corpApp);
        }
        assertEquals(appId, payCorpAppMapper.queryAppIdByCorpId("corp" + uid));

        PayMchConfig mchConfig = new PayMchConfig();
        mchConfig.setNum("n" + uid);
        mchConfig.setMchId("m" + uid);
        mchConfig.setChannelConfig("{\"mchId\":\"m" + uid + "\"}");
        payMchConfigMapper.insert(mchConfig);
        // insert writes the generated id back into mchConfig, and that id is the only element of
        // the list passed to queryByIds.
        assertEquals("m" + uid, payMchConfigMapper.queryByIds(Lists.newArrayList(mchConfig.getId())).get(0).getMchId());
        // An empty id list must yield an empty result rather than an error or every row.
        assertTrue(payMchConfigMapper.queryByIds(Collections.emptyList()).isEmpty());

        PayMchAppConfig mchAppConfig = new PayMchAppConfig();
        mchAppConfig.setMchId("m" + uid);
        mchAppConfig.setAppId("wx" + uid);
        mchAppConfig.setConfig("{\"appId\":\"wx" + uid + "\"}");
        payMchAppConfigMapper.insert(mchAppConfig);
        // The lookup is keyed by the merchant id and app id pair together, matching the two values
        // set above.
        assertEquals(mchAppConfig.getId(), payMchAppConfigMapper.queryByMchIdAndAppId("m" + uid, "wx" + uid).getId());

        PayAppConfig appConfig = new PayAppConfig();
        appConfig.setNum("ac" + uid);
        appConfig.setAppId(appId);
        appConfig.setChannelCode("weixin");
        // The app config refers to the merchant config by its num, not its id, and the lookup
        // below passes that same num.
        appConfig.setMchConfigNum(mchConfig.getNum());
        payAppConfigMapper.insert(appConfig);
        assertEquals(appConfig.getId(), payAppConfigMapper.queryChannelCodeConfigByAppId(appId, "weixin", mchConfig.getNum()).getId());

        PayAppChannelType channelType = new PayAppChannelType();
        channelType.setNum("ct" + uid);
        channelType.setAppId(appId);
        channelType.setChannelCode("weixin");
        channelType.setChannelType(1);
        // The channel type links to both configs by generated id, so those rows must be inserted
        // first.
        channelType.setMchConfigId(mchConfig.getId());
        channelType.setMchAppConfigId(mchAppConfig.getId());
        payAppChannelTypeMapper.insert(channelType);
        // The channel-type lookup joins through the stored ids: config comes from the merchant-app
        // row and channelConfig from the merchant row.
        assertEquals(mchAppConfig.getConfig(), payAppChannelTypeMapper.queryChannelTypeConfig(appId, "weixin", 1).getConfig());
        assertEquals(mchConfig.getChannelConfig(), payAppChannelTypeMapper.queryChannelTypeConfig(appId, "weixin", 1).getChannelConfig());
        // After the only matching channel type is deleted, the same lookup must return null rather
        // than an empty object.
        payAppChannelTypeMapper.deleteById(channelType.getId());
        assertNull(payAppChannelTypeMapper.queryChannelTypeConfig(appId, "weixin", 1));
    }

    @Test
    void corpChannelAndGroupStatements() {
        PayCorpAppChannel corpAppChannel = new PayCorpAppChannel();
        corpAppChannel.setNum("c" + uid);
        corpAppChannel.setCorpId("corp" + uid);
        corpAppChannel.setAppId("app" + uid);
        corpAppChannel.setChannelCode("weixin");
        corpAppChannel.setChannelType(1);
        corpAppChannel.setMchId("m" + uid);
        payCorpAppChannelMapper.insert(corpAppChannel);
        // The corp channel's num maps back to its app id.
        assertEquals("app" + uid, payCorpAppChannelMapper.queryAppIdByNum("c" + uid));

        PayConfigGroup group = new PayConfigGroup();
        group.setNum("g" + uid);
        group.setCorpId("corp" + uid);
        group.setGroupName("默认组");
        group.setIsDefault(1);
        // insertManual is expected to fill the generated id, since the next assertion compares it.
        payConfigGroupMapper.insertManual(group);
        // isDefault set to 1 is what makes this row the corp's default group.
        assertEquals(group.getId(), payConfigGroupMapper.queryDefaultGroup("corp" + uid).getId());

        PayConfigGroupDetail detail = new PayConfigGroupDetail();
        detail.setNum("d" + uid);
        detail.setCorpId("corp" + uid);
        // The detail refers to its group by the group num, used as the group key, and to the corp
        // channel by generated id.
        detail.setGroupKey(group.getNum());
        detail.setCorpAppChannelId(corpAppChannel.getId());
        payConfigGroupDetailMapper.batchInsert(Lists.newArrayList(detail));
        PayConfigGroupQuery query = new PayConfigGroupQuery();
        query.setCorpId("corp" + uid);
        // The query filters only by corp id, and only one detail carries this suffix, hence
        // exactly one item. The item joins in the group name and the corp channel's num.
        List<PayConfigGroupItem> items = payConfigGroupDetailMapper.queryList(query);
        assertEquals(1, items.size());
        assertEquals("默认组", items.get(0).getGroupName());
        assertEquals("c" + uid, items.get(0).getCorpAppChannelNum());

        PayConfigGroupExt ext = new PayConfigGroupExt();
        // The ext num is the group num, channel code and channel type joined with "$$" separators.
        ext.setNum(group.getNum() + "$$offline$$11");
        ext.setCorpId("corp" + uid);
        ext.setGroupKey(group.getNum());
        ext.setChannelCode("offline");
        ext.setChannelType(11);
        payConfigGroupExtMapper.batchInsert(Lists.newArrayList(ext));
        PayConfigGroupExtCondition condition = new PayConfigGroupExtCondition();
        condition.setCorpId("corp" + uid);
        condition.setGroupKey(group.getNum());
        // The condition matches on corp id plus group key, returning the single ext row inserted
        // above.
        assertEquals(11, payConfigGroupExtMapper.query(condition).get(0).getChannelType());
    }
}
