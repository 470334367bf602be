/*
 * Spring Boot integration test that inserts alipay merchant, merchant-app, provider and link rows
 * through the mappers, then checks how PayOrderServiceDao merges their JSON configs. Each helper
 * inserts an entity and returns it, so later rows and DAO calls can use the id filled in by the
 * insert. The first test checks the merchant merge and the provider merge separately. It then
 * checks that selectFinalPayConfig, given a corp channel row pointing at the same configs, returns
 * exactly those two results. The second test checks that the app-level lookup fails before its
 * rows exist and succeeds after they are inserted.
 */
package cn.mirevo.pay.dao.servicedao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.dao.dto.FinalConfig;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayProviderAppRelateConfigMapper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kuaike.common.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PayApplication.class)
class PayOrderServiceDaoTest {

    /**
     * Built per test instance from System.nanoTime(), and JUnit 5 makes a new instance for each
     * test method by default, so every key suffixed with it differs from test to test and from run
     * to run.
     */
    private final String uid = String.valueOf(System.nanoTime());

    @Autowired
    private PayOrderServiceDao payOrderServiceDao;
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
    private PayProviderAppRelateConfigMapper payProviderAppRelateConfigMapper;

    /**
     * Inserts an alipay merchant config whose num is "n" plus mchId; the mapper insert fills the
     * id that the DAO calls below take as input.
     */
    private PayMchConfig mchConfig(String mchId, String channelConfig) {
        PayMchConfig config = new PayMchConfig();
        config.setNum("n" + mchId);
        config.setMchId(mchId);
        config.setChannelCode("alipay");
        config.setChannelConfig(channelConfig);
        payMchConfigMapper.insert(config);
        return config;
    }

    /**
     * The row is tied to its merchant by the mchId string, not by the merchant's id.
     */
    private PayMchAppConfig mchAppConfig(String mchId, String appId, String config) {
        PayMchAppConfig appConfig = new PayMchAppConfig();
        appConfig.setChannelCode("alipay");
        appConfig.setMchId(mchId);
        appConfig.setAppId(appId);
        appConfig.setConfig(config);
        payMchAppConfigMapper.insert(appConfig);
        return appConfig;
    }

    @Test
    void mergesMerchantAndProviderConfigs() {
        // Merchant and app both carry a "key" field with different values, so the merged result
        // shows which side wins.
        PayMchConfig mch = mchConfig("m" + uid, "{\"mchId\":\"m" + uid + "\",\"key\":\"mchKey\"}");
        PayMchAppConfig mchApp = mchAppConfig(mch.getMchId(), "a" + uid, "{\"appId\":\"a" + uid + "\",\"key\":\"appKey\"}");
        // The provider is stored as just another merchant config; only the link row below ties it
        // to mch.
        PayMchConfig provider = mchConfig("p" + uid, "{\"providerMchId\":\"p" + uid + "\"}");
        PayMchAppConfig providerApp = mchAppConfig(provider.getMchId(), "pa" + uid, "{\"providerAppId\":\"pa" + uid + "\"}");
        // Link row from merchant/app to provider/provider-app; its channelConfig holds the token
        // expected in the provider merge.
        PayProviderAppRelateConfig relate = new PayProviderAppRelateConfig();
        relate.setChannelCode("alipay");
        relate.setProviderMchId(provider.getMchId());
        relate.setProviderAppId(providerApp.getAppId());
        relate.setMchId(mch.getMchId());
        relate.setAppId(mchApp.getAppId());
        relate.setChannelConfig("{\"app_auth_token\":\"token\"}");
        payProviderAppRelateConfigMapper.insert(relate);

        // 应用配置覆盖商户配置
        JSONObject channelConfig = JSON.parseObject(payOrderServiceDao.queryChannelConfig(mch.getId(), mchApp.getId()));
        // In the merged merchant config, mchId comes only from the merchant JSON and appId only
        // from the app JSON, while the shared key resolves to appKey rather than mchKey.
        assertEquals(mch.getMchId(), channelConfig.getString("mchId"));
        assertEquals(mchApp.getAppId(), channelConfig.getString("appId"));
        assertEquals("appKey", channelConfig.getString("key"));

        // The provider merge combines three sources: providerMchId from the provider config,
        // providerAppId from the provider app config, and app_auth_token from the link row matched
        // by the four ids.
        JSONObject providerConfig = JSON.parseObject(payOrderServiceDao.queryProviderChannelConfig(provider.getId(),
                providerApp.getId(), mch.getId(), mchApp.getId()));
        assertEquals(provider.getMchId(), providerConfig.getString("providerMchId"));
        assertEquals(providerApp.getAppId(), providerConfig.getString("providerAppId"));
        assertEquals("token", providerConfig.getString("app_auth_token"));
        // With null provider ids the result is the empty string rather than null.
        assertEquals("", payOrderServiceDao.queryProviderChannelConfig(null, null, mch.getId(), mchApp.getId()));

        // 订单:企业支付渠道指定了商户与服务商配置
        PayCorpAppChannel corpAppChannel = new PayCorpAppChannel();
        corpAppChannel.setNum("c" + uid);
        corpAppChannel.setCorpId("corp" + uid);
        corpAppChannel.setAppId("app" + uid);
        corpAppChannel.setChannelCode("alipay");
        // Channel type 7 is the value passed to selectFinalPayConfig below; the row names both
        // merchant and provider config ids directly.
        corpAppChannel.setChannelType(7);
        corpAppChannel.setMchConfigId(mch.getId());
        corpAppChannel.setMchAppConfigId(mchApp.getId());
        corpAppChannel.setServiceProviderId(provider.getId());
        corpAppChannel.setProviderMchAppConfigId(providerApp.getId());
        payCorpAppChannelMapper.insert(corpAppChannel);
        // Lookup by channel type, channel code, appId and the corp channel num "c"+uid.
        FinalConfig orderConfig = payOrderServiceDao.selectFinalPayConfig(7, "alipay", "app" + uid, "c" + uid);
        // Compared as parsed JSONObjects, which are maps, so field order in the stored strings
        // does not matter; the final configs must equal the two merges checked above.
        assertEquals(channelConfig, JSON.parseObject(orderConfig.getChannelConfig()));
        assertEquals(providerConfig, JSON.parseObject(orderConfig.getProviderConfig()));
    }

    @Test
    void transferConfigComesFromTheAppConfig() {
        String appId = "app" + uid;
        // Before any PayAppConfig exists for appId, the two-argument lookup throws
        // BusinessException.
        assertThrows(BusinessException.class, () -> payOrderServiceDao.selectFinalPayConfig("alipay", appId));
        // 微信渠道必须有商户级配置
        assertThrows(BusinessException.class, () -> payOrderServiceDao.selectFinalPayConfig(1, "weixin", appId, null));

        PayMchConfig mch = mchConfig("m" + uid, "{\"mchId\":\"m" + uid + "\"}");
        // The app config holds only APP_PRIVATE_KEY, so the merged result must still take mchId
        // from the merchant.
        PayMchAppConfig mchApp = mchAppConfig(mch.getMchId(), "a" + uid, "{\"APP_PRIVATE_KEY\":\"pk\"}");
        PayMchConfig provider = mchConfig("p" + uid, "{\"providerMchId\":\"p" + uid + "\"}");
        // The app config refers to the merchant by num and to the provider by id; this test
        // inserts no link row.
        PayAppConfig appConfig = new PayAppConfig();
        appConfig.setNum("ac" + uid);
        appConfig.setAppId(appId);
        appConfig.setChannelCode("alipay");
        appConfig.setMchConfigNum(mch.getNum());
        appConfig.setServiceProviderId(provider.getId());
        payAppConfigMapper.insert(appConfig);
        // Channel-type row 7 for the same appId names the merchant and merchant-app config ids.
        PayAppChannelType channelType = new PayAppChannelType();
        channelType.setNum("ct" + uid);
        channelType.setAppId(appId);
        channelType.setChannelCode("alipay");
        channelType.setChannelType(7);
        channelType.setMchConfigId(mch.getId());
        channelType.setMchAppConfigId(mchApp.getId());
        payAppChannelTypeMapper.insert(channelType);

        // The result carries the merged merchant+app JSON and the provider's own config.
        FinalConfig config = payOrderServiceDao.selectFinalPayConfig("alipay", appId);
        JSONObject channelConfig = JSON.parseObject(config.getChannelConfig());
        assertEquals(mch.getMchId(), channelConfig.getString("mchId"));
        assertEquals("pk", channelConfig.getString("APP_PRIVATE_KEY"));
        assertEquals(provider.getMchId(), JSON.parseObject(config.getProviderConfig()).getString("providerMchId"));
    }
}
