/*
 * Integration tests that drive ScrmPayConfigService against real Spring beans and a real database,
 * then read rows back through the mappers to check what each call wrote. They cover adding,
 * changing and switching configs for the weixin (type 1), alipay (type 7) and cmb (type 16)
 * channels, plus detail lookups, paged and plain lists, config groups, refund merchant lookup and
 * the older setConfig path. The builder helpers assemble a complete add request per channel from
 * files under stubs/, and the query helpers find the resulting rows by corpId or bizId. Every test
 * builds its corpId from its own prefix plus uid, so the rows it checks are the ones it created.
 */
package cn.mirevo.pay.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.BusinessTestSupport;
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
import cn.mirevo.pay.business.dto.response.PayConfigChannelItem;
import cn.mirevo.pay.business.dto.response.PayConfigDetailResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDtoResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.PayConfigListResp;
import cn.mirevo.pay.business.dto.response.PayConfigPlainListResp;
import cn.mirevo.pay.business.dto.response.RefundMchInfo;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import cn.mirevo.pay.common.component.CertDeployService;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import stub.alipay.AlipayGatewayStub;

/**
 * 商户支付配置管理(scrmPayConfigService), 真实bean + 真实数据库
 */
@SpringBootTest(properties = {"pay.alipay.gateway=http://127.0.0.1:18195/gateway.do"})
class ScrmPayConfigServiceTest extends BusinessTestSupport {

    /**
     * 支付宝网关替身认识的商户应用
     */
    private static final String ALIPAY_APP_ID = "2021000000000001";
    // Static because the static @BeforeAll and @AfterAll methods manage it, so one gateway serves
    // every test in the class.
    private static AlipayGatewayStub gateway;

    // Port 18195 must stay equal to the port in the pay.alipay.gateway property on the class
    // annotation, or the alipay channel will call an address nobody listens on; the gateway serves
    // from the stubs/alipay directory.
    @BeforeAll
    static void startGateway() {
        gateway = new AlipayGatewayStub(18195, Paths.get("stubs/alipay"));
        gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    // Used only by the precreate test, which takes channel 7 from it and places an order with a
    // config added through the service.
    @Autowired
    private PayChannelContext payChannelContext;
    // Used to call syncCert, which rewrites certificate files under cert/<appId>/ from the stored
    // pay_cert rows.
    @Autowired
    private CertDeployService certDeployService;

    @Autowired
    private ScrmPayConfigService scrmPayConfigService;
    // These mappers only read back what the service wrote, except payRefundMapper, which also
    // inserts the refund row that getRefundMchInfo later looks up.
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayAppConfigMapper payAppConfigMapper;
    @Autowired
    private PayCorpAppChannelMapper payCorpAppChannelMapper;
    @Autowired
    private PayCertMapper payCertMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;

    // Paths resolve against the working directory, so the stubs/ files must sit there; an
    // IOException fails the calling test.
    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    // Trims surrounding whitespace, so a trailing newline in a key file is dropped; expected
    // values are read the same way, which keeps the equality checks on stored keys consistent.
    private static String text(String path) throws IOException {
        return new String(bytes(path), StandardCharsets.UTF_8).trim();
    }

    // Wraps the content as a data URI with an octet-stream prefix; tests later compare the stored
    // certBlob with the raw file bytes, so saving must strip the prefix and decode the Base64.
    private static PayCertBase64Dto cert(String name, byte[] content) {
        PayCertBase64Dto dto = new PayCertBase64Dto();
        dto.setCertName(name);
        dto.setCertBase64("data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(content));
        return dto;
    }

    // Builds a weixin (type 1) add request with one p12 certificate; appId and merchant name are
    // derived from mchId, e.g. mchId "wx" + uid gives appId "wxappwx" + uid, which the tests
    // rebuild in their assertions.
    private PayConfigAddReq wechatReq(String corpId, String mchId) throws IOException {
        PayConfigAddReq req = new PayConfigAddReq();
        req.setCorpId(corpId);
        req.setBusinessName("业务线" + uid);
        req.setMchId(mchId);
        req.setAppId("wxapp" + mchId);
        req.setMchName("微信商户" + mchId);
        req.setSecret("8ac28826e713345692e0f41343db98ab");
        req.setPayChannelType(1);
        req.setOperatorId(7L);
        req.setPayCerts(Lists.newArrayList(cert("apiclient_cert.p12",
            bytes("stubs/wechat/apiclient_cert_1900000001.p12"))));
        return req;
    }

    // Builds an alipay (type 7) request whose mchId is "2088" + uid; the three certificates keep a
    // fixed order (app cert, alipay public key cert, root cert), which other tests rely on when
    // they remove index 2 or replace index 0.
    private PayConfigAddReq alipayReq(String corpId, String appId) throws IOException {
        PayConfigAddReq req = new PayConfigAddReq();
        req.setCorpId(corpId);
        req.setBusinessName("业务线" + uid);
        req.setMchId("2088" + uid);
        req.setAppId(appId);
        req.setMchName("支付宝商户" + uid);
        req.setPayChannelType(7);
        req.setOperatorId(7L);
        req.setAlipayAppPrivateKey(text("stubs/alipay/app_private_key_2021000000000001.txt"));
        req.setPayCerts(Lists.newArrayList(
            cert("appCertPublicKey_2021000000000001.crt", bytes("stubs/alipay/appCertPublicKey_2021000000000001.crt")),
            cert("alipayCertPublicKey_RSA2.crt", bytes("stubs/alipay/alipayCertPublicKey_RSA2.crt")),
            cert("alipayRootCert.crt", bytes("stubs/alipay/alipayRootCert.crt"))));
        return req;
    }

    // Builds a cmb (type 16) request; merId goes into mchId, the keys come from the hex and b64
    // files, and no certificate list is set, so a cmb add writes no pay_cert rows.
    private PayConfigAddReq cmbReq(String corpId, String merId) throws IOException {
        PayConfigAddReq req = new PayConfigAddReq();
        req.setCorpId(corpId);
        req.setBusinessName("业务线" + uid);
        req.setMchId(merId);
        req.setAppId("cmbapp" + uid);
        req.setMchName("招行商户" + uid);
        req.setPayChannelType(16);
        req.setOperatorId(7L);
        req.setAppSecret("32029c96fa17b0f8b22250b0a8f55152");
        req.setPrivateKey(text("stubs/cmb/merchant_private_key.hex"));
        req.setCmbPublicKey(text("stubs/cmb/bank_public_key.b64"));
        req.setSubMerId("sub" + uid);
        req.setSubStoreId("store" + uid);
        req.setUserId("N003");
        req.setTermId("T001");
        return req;
    }

    // Ordered by id ascending, so get(0) is the first config added for the corp; the list and
    // group tests rely on the weixin config coming before the cmb one.
    private List<PayCorpAppChannel> channels(String corpId) {
        return payCorpAppChannelMapper.selectList(new LambdaQueryWrapper<PayCorpAppChannel>()
            .eq(PayCorpAppChannel::getCorpId, corpId).orderByAsc(PayCorpAppChannel::getId));
    }

    // Filters out soft-deleted rows, so a replaced certificate drops out of this list while its
    // row remains; bizId is the mchId for weixin and the appId for alipay in these tests.
    private List<PayCert> certs(String bizId) {
        return payCertMapper.selectList(new LambdaQueryWrapper<PayCert>()
            .eq(PayCert::getBizId, bizId).eq(PayCert::getIsDeleted, 0L));
    }

    // Returns null when the corp has no app, which the refusal test uses to show that nothing was
    // written.
    private PayCorpApp corpApp(String corpId) {
        return payCorpAppMapper.queryByCorpId(corpId);
    }

    // One weixin add must create an enabled PayApp, a merchant config holding the secret, a
    // merchant app config of type 3, exactly one PayAppConfig and one PayAppChannelType linking
    // them, one corp channel coded weixin, and one certificate of bizType 0.
    @Test
    void addWechatConfigCreatesAppRelationConfigsChannelAndCert() throws IOException {
        String corpId = "corpW" + uid;
        String mchId = "wx" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, mchId));

        PayCorpApp corpApp = corpApp(corpId);
        assertNotNull(corpApp);
        PayApp app = payAppMapper.queryByAppId(corpApp.getAppId());
        assertEquals("业务线" + uid, app.getBusinessName());
        assertEquals("127.0.0.1", app.getAccessIps());
        assertTrue(app.getEnable());

        // The lookup needs the channel code as well as app and merchant ids.
        PayMchConfig mch = payMchConfigMapper.queryByAppIdAndMchId(app.getAppId(), mchId, "weixin");
        // The request's secret is stored inside the channel config JSON under the name "key".
        assertEquals("8ac28826e713345692e0f41343db98ab", JSONObject.parseObject(mch.getChannelConfig()).getString("key"));
        assertEquals("微信商户" + mchId, mch.getName());
        PayMchAppConfig mchApp = payMchAppConfigMapper.queryByMchIdAndAppId(mchId, "wxapp" + mchId);
        assertEquals(3, mchApp.getType());
        assertEquals(1, payAppConfigMapper.selectCount(new LambdaQueryWrapper<PayAppConfig>()
            .eq(PayAppConfig::getAppId, app.getAppId()).eq(PayAppConfig::getMchConfigNum, mch.getNum())));
        List<PayAppChannelType> types = payAppChannelTypeMapper.selectList(new LambdaQueryWrapper<PayAppChannelType>()
            .eq(PayAppChannelType::getAppId, app.getAppId()));
        // Exactly one channel type row, pointing at both the merchant config and the merchant app
        // config just checked by id.
        assertEquals(1, types.size());
        assertEquals(1, types.get(0).getChannelType());
        assertEquals(mch.getId(), types.get(0).getMchConfigId());
        assertEquals(mchApp.getId(), types.get(0).getMchAppConfigId());

        List<PayCorpAppChannel> channels = channels(corpId);
        assertEquals(1, channels.size());
        assertEquals(mchId, channels.get(0).getMchId());
        assertEquals("wxapp" + mchId, channels.get(0).getMchAppId());
        assertEquals("weixin", channels.get(0).getChannelCode());

        List<PayCert> certs = certs(mchId);
        assertEquals(1, certs.size());
        assertEquals(0, certs.get(0).getBizType());
        assertEquals("apiclient_cert.p12", certs.get(0).getFileName());
        // Byte equality proves that the data-URI prefix was removed and the Base64 decoded before
        // storing.
        assertArrayEquals(bytes("stubs/wechat/apiclient_cert_1900000001.p12"), certs.get(0).getCertBlob());
    }

    // An alipay add stores the private key and certificate file names in the merchant app config
    // JSON (type 4), saves three certificates with bizType 1 under the appId, and writes them to
    // the local certificate directory.
    @Test
    void addAlipayConfigStoresPrivateKeyAndThreeCertificates() throws IOException {
        String corpId = "corpA" + uid;
        String appId = "2021" + uid;
        scrmPayConfigService.addConfig(alipayReq(corpId, appId));

        PayMchAppConfig mchApp = payMchAppConfigMapper.queryByMchIdAndAppId("2088" + uid, appId);
        assertEquals(4, mchApp.getType());
        JSONObject config = JSONObject.parseObject(mchApp.getConfig());
        assertEquals(text("stubs/alipay/app_private_key_2021000000000001.txt"), config.getString("APP_PRIVATE_KEY"));
        // Only file names are kept as paths; the files themselves are written under cert/<appId>/
        // and checked below.
        assertEquals("appCertPublicKey_2021000000000001.crt", config.getString("appCertPath"));
        assertEquals("alipayRootCert.crt", config.getString("rootCertPath"));

        List<PayCert> certs = certs(appId);
        assertEquals(3, certs.size());
        assertTrue(certs.stream().allMatch(c -> c.getBizType() == 1 && "alipay".equals(c.getChannelCode())));
        // findFirst().get() throws if no row has that file name, which also fails the test.
        assertArrayEquals(bytes("stubs/alipay/alipayRootCert.crt"), certs.stream()
            .filter(c -> c.getFileName().equals("alipayRootCert.crt")).findFirst().get().getCertBlob());
        // 证书已部署到本地证书目录
        assertTrue(new File("cert/" + appId + "/alipayCertPublicKey_RSA2.crt").isFile());

        // The corp channel for alipay uses the appId as its mchAppId.
        List<PayCorpAppChannel> channels = channels(corpId);
        assertEquals(1, channels.size());
        assertEquals(7, channels.get(0).getChannelType());
        assertEquals(appId, channels.get(0).getMchAppId());
    }

    // A cmb add keeps merId, appId, private key and termId in the merchant config JSON and writes
    // no certificates; the detail must echo them, and a later change of mchId, store and appId
    // must reach the merchant config, the merchant app config and the corp channel.
    @Test
    void addCmbConfigStoresKeysAndIds() throws IOException {
        String corpId = "corpC" + uid;
        String merId = "3089" + uid;
        scrmPayConfigService.addConfig(cmbReq(corpId, merId));

        // The only channel of this corp, so get(0) is the cmb config.
        PayCorpAppChannel channel = channels(corpId).get(0);
        assertEquals(16, channel.getChannelType());
        assertEquals("cmb", channel.getChannelCode());
        PayMchConfig mch = payMchConfigMapper.selectById(channel.getMchConfigId());
        JSONObject config = JSONObject.parseObject(mch.getChannelConfig());
        assertEquals(merId, config.getString("merId"));
        assertEquals("cmbapp" + uid, config.getString("appId"));
        assertEquals(text("stubs/cmb/merchant_private_key.hex"), config.getString("privateKey"));
        assertEquals("T001", config.getString("termId"));
        // Empty because cmbReq never sets payCerts.
        assertTrue(certs(merId).isEmpty());

        PayConfigDetailReq detailReq = new PayConfigDetailReq();
        detailReq.setCorpId(corpId);
        detailReq.setNum(channel.getNum());
        PayConfigDetailResp detail = scrmPayConfigService.getConfigDetail(detailReq);
        assertEquals(merId, detail.getMchId());
        assertEquals("招行商户" + uid, detail.getMchName());
        assertEquals("cmbapp" + uid, detail.getAppId());
        assertEquals("store" + uid, detail.getSubStoreId());
        assertEquals(16, detail.getPayChannelType());

        // 修改招行配置: 商户号、门店号和appId
        PayConfigModReq mod = new PayConfigModReq();
        // Captured channel ids stay valid after the change, since the rows are updated in place
        // rather than replaced.
        mod.setCorpId(corpId);
        mod.setNum(channel.getNum());
        mod.setMchId("3090" + uid);
        mod.setSubStoreId("store2" + uid);
        mod.setAppId("cmbapp2" + uid);
        mod.setOperatorId(8L);
        scrmPayConfigService.modConfig(mod);
        assertEquals("store2" + uid, JSONObject.parseObject(payMchConfigMapper.selectById(channel.getMchConfigId())
            .getChannelConfig()).getString("subStoreId"));
        assertEquals("cmbapp2" + uid, payMchAppConfigMapper.selectById(channel.getMchAppConfigId()).getAppId());
        // Channels are queried again because the channel object read earlier still holds the old
        // values.
        assertEquals("cmbapp2" + uid, channels(corpId).get(0).getMchAppId());
        assertEquals("3090" + uid, channels(corpId).get(0).getMchId());
        assertEquals("3090" + uid, payMchAppConfigMapper.selectById(channel.getMchAppConfigId()).getMchId());
    }

    // Each of the three channels refuses a request missing one required field, with a fixed
    // message, and no call leaves any corp app or channel behind.
    @Test
    void requestMissingRequiredFieldIsRefused() throws IOException {
        String corpId = "corpX" + uid;
        PayConfigAddReq req = wechatReq(corpId, "wxx" + uid);
        // A null secret triggers the weixin key check.
        req.setSecret(null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> scrmPayConfigService.addConfig(req));
        assertEquals("在微信支付渠道下,key不能为空", e.getMessage());

        PayConfigAddReq cmb = cmbReq(corpId, "3089x" + uid);
        // An empty string is refused just like a missing value.
        cmb.setTermId("");
        e = assertThrows(IllegalArgumentException.class, () -> scrmPayConfigService.addConfig(cmb));
        assertEquals("在招商支付渠道下,终端号termId不能为空", e.getMessage());

        PayConfigAddReq alipay = alipayReq(corpId, "2021x" + uid);
        // The list from Lists.newArrayList is mutable; removing index 2 drops the root
        // certificate, leaving two, which triggers the certificate count message.
        alipay.getPayCerts().remove(2);
        e = assertThrows(IllegalArgumentException.class, () -> scrmPayConfigService.addConfig(alipay));
        assertEquals("支付宝证书文件有3个，请确认", e.getMessage());

        // All three attempts share one corpId, so these two checks show that validation ran before
        // any write in every case.
        assertNull(corpApp(corpId));
        assertTrue(channels(corpId).isEmpty());
    }

    // A weixin change updates name and secret, copies the new name into the merchant app config's
    // appName, soft-deletes the old certificate row and stores the new bytes; trying to change
    // appId on a non-cmb config is refused.
    @Test
    void modConfigChangesKeyNameAndCertificate() throws IOException {
        String corpId = "corpM" + uid;
        String mchId = "wxm" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, mchId));
        PayCorpAppChannel channel = channels(corpId).get(0);
        // The old id is taken before the change, because certs() hides the row once it is
        // soft-deleted.
        Long oldCertId = certs(mchId).get(0).getId();

        // Plain text bytes are accepted as certificate content here, so no format check on the
        // file is involved.
        byte[] newCert = "another merchant certificate".getBytes(StandardCharsets.UTF_8);
        PayConfigModReq mod = new PayConfigModReq();
        mod.setCorpId(corpId);
        mod.setNum(channel.getNum());
        mod.setMchName("新名称" + uid);
        mod.setSecret("0123456789abcdef0123456789abcdef");
        mod.setOperatorId(8L);
        mod.setPayCerts(Lists.newArrayList(cert("apiclient_cert.p12", newCert)));
        scrmPayConfigService.modConfig(mod);

        PayMchConfig mch = payMchConfigMapper.selectById(channel.getMchConfigId());
        assertEquals("新名称" + uid, mch.getName());
        assertEquals("0123456789abcdef0123456789abcdef",
            JSONObject.parseObject(mch.getChannelConfig()).getString("key"));
        assertEquals("新名称" + uid, payMchAppConfigMapper.selectById(channel.getMchAppConfigId()).getAppName());
        List<PayCert> certs = certs(mchId);
        assertEquals(1, certs.size());
        assertArrayEquals(newCert, certs.get(0).getCertBlob());
        // The old row still exists and is flagged isDeleted 1 instead of being removed.
        assertEquals(1L, payCertMapper.selectById(oldCertId).getIsDeleted());

        // 非招行渠道的配置不能改appId
        mod.setAppId("other");
        // The same request is reused, so every other field is still set; the appId check alone
        // decides the outcome.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> scrmPayConfigService.modConfig(mod));
        assertEquals("appId不可修改", e.getMessage());
    }

    // An alipay change with a renamed app certificate must update appCertPath, store the secret as
    // appAuthToken, and leave exactly the new file name plus the two unchanged certificates among
    // the active rows.
    @Test
    void modAlipayConfigWithNewAppCertificate() throws IOException {
        String corpId = "corpAM" + uid;
        String appId = "2021m" + uid;
        PayConfigAddReq add = alipayReq(corpId, appId);
        scrmPayConfigService.addConfig(add);
        PayCorpAppChannel channel = channels(corpId).get(0);

        PayConfigModReq mod = new PayConfigModReq();
        mod.setCorpId(corpId);
        mod.setNum(channel.getNum());
        mod.setAlipayAppPrivateKey(add.getAlipayAppPrivateKey());
        // For alipay the secret field is saved as appAuthToken in the merchant app config JSON.
        mod.setSecret("token" + uid);
        // A copy keeps the add request's certificate list unchanged; only index 0, the app
        // certificate, is replaced, with the same content under a new name.
        List<PayCertBase64Dto> payCerts = Lists.newArrayList(add.getPayCerts());
        payCerts.set(0, cert("appCertPublicKey_new.crt", bytes("stubs/alipay/appCertPublicKey_2021000000000001.crt")));
        mod.setPayCerts(payCerts);
        scrmPayConfigService.modConfig(mod);

        JSONObject config = JSONObject.parseObject(payMchAppConfigMapper.selectById(channel.getMchAppConfigId()).getConfig());
        assertEquals("appCertPublicKey_new.crt", config.getString("appCertPath"));
        assertEquals("token" + uid, config.getString("appAuthToken"));
        assertEquals(Sets.newHashSet("appCertPublicKey_new.crt", "alipayCertPublicKey_RSA2.crt", "alipayRootCert.crt"),
            certs(appId).stream().map(PayCert::getFileName).collect(Collectors.toSet()));
    }

    // Each enable value is written to the corp channel; an unknown num fails with
    // BusinessException, and enable 2 fails with IllegalArgumentException.
    @Test
    void switchEnableOffAndOn() throws IOException {
        String corpId = "corpS" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, "wxs" + uid));
        String num = channels(corpId).get(0).getNum();
        PayConfigSwitchReq req = new PayConfigSwitchReq();
        req.setCorpId(corpId);
        req.setNum(num);
        // The initial enable value after an add is not checked; the test starts by setting 1.
        req.setEnable(1);
        scrmPayConfigService.switchEnable(req);
        assertEquals(1, channels(corpId).get(0).getEnable());
        req.setEnable(0);
        scrmPayConfigService.switchEnable(req);
        assertEquals(0, channels(corpId).get(0).getEnable());
        req.setEnable(1);
        scrmPayConfigService.switchEnable(req);
        assertEquals(1, channels(corpId).get(0).getEnable());

        req.setNum("nothing" + uid);
        assertThrows(BusinessException.class, () -> scrmPayConfigService.switchEnable(req));
        // num is still unknown here, yet IllegalArgumentException is expected, so the enable value
        // is checked before the config lookup.
        req.setEnable(2);
        assertThrows(IllegalArgumentException.class, () -> scrmPayConfigService.switchEnable(req));
    }

    // The detail of a weixin config echoes mchId, appId and channel type; an unknown num returns
    // null rather than throwing, unlike switchEnable.
    @Test
    void getConfigDetailOfWechatConfig() throws IOException {
        String corpId = "corpD" + uid;
        String mchId = "wxd" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, mchId));
        PayConfigDetailReq req = new PayConfigDetailReq();
        req.setCorpId(corpId);
        req.setNum(channels(corpId).get(0).getNum());
        PayConfigDetailResp detail = scrmPayConfigService.getConfigDetail(req);
        assertEquals(mchId, detail.getMchId());
        assertEquals("wxapp" + mchId, detail.getAppId());
        assertEquals(1, detail.getPayChannelType());

        req.setNum("nothing" + uid);
        assertNull(scrmPayConfigService.getConfigDetail(req));
    }

    // setConfig takes a flat DTO with the certificate given as a URL, returns the appId, and
    // writes app, merchant config, merchant app config of type 1, certificate and a channel type
    // row of 4; saving again with isDeleted 1 keeps the appId and disables the app.
    @Test
    void deprecatedSetConfigSavesAndDisables() throws IOException {
        String corpId = "corpSet" + uid;
        String payId = "wxset" + uid;
        ScrmPayConfigDto dto = new ScrmPayConfigDto();
        dto.setBizId(1L);
        dto.setIsDeleted(0);
        dto.setCorpId(corpId);
        dto.setCorpName("企业" + uid);
        dto.setPayType("weixin");
        dto.setPayId(payId);
        dto.setPaySecret("8ac28826e713345692e0f41343db98ab");
        dto.setAppId("wxsetapp" + uid);
        // A file: URI from File.toURI, so the certificate bytes are read from the URL instead of
        // from Base64 text.
        dto.setPayCertUrl(new File("stubs/wechat/apiclient_cert_1900000001.p12").toURI().toString());
        String appId = scrmPayConfigService.setConfig(dto);

        assertEquals(appId, corpApp(corpId).getAppId());
        assertTrue(payAppMapper.queryByAppId(appId).getEnable());
        assertEquals(payId, JSONObject.parseObject(payMchConfigMapper.queryChannelConfigByMchId(payId)
            .getChannelConfig()).getString("mchId"));
        // Type 1 here, while addConfig writes type 3 for the same channel.
        assertEquals(1, payMchAppConfigMapper.queryByMchIdAndAppId(payId, "wxsetapp" + uid).getType());
        assertArrayEquals(bytes("stubs/wechat/apiclient_cert_1900000001.p12"), certs(payId).get(0).getCertBlob());
        assertEquals(1, payAppChannelTypeMapper.selectCount(new LambdaQueryWrapper<PayAppChannelType>()
            .eq(PayAppChannelType::getAppId, appId).eq(PayAppChannelType::getChannelType, 4)));

        dto.setIsDeleted(1);
        // The second call returns the same appId, so it reuses the corp app instead of creating
        // another.
        assertEquals(appId, scrmPayConfigService.setConfig(dto));
        assertFalse(payAppMapper.queryByAppId(appId).getEnable());
    }

    // With a weixin and a cmb config, the paged lists report a total of 2, while the unpaged plain
    // list adds five offline items whose nums start with "$$offline$$", and a merchant name filter
    // narrows the plain list to one row.
    @Test
    void queryConfigListAndPlainListWithPaging() throws IOException {
        String corpId = "corpL" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, "wxl" + uid));
        scrmPayConfigService.addConfig(cmbReq(corpId, "3089l" + uid));

        PayConfigListReq req = new PayConfigListReq();
        req.setCorpId(corpId);
        PayConfigListResp all = scrmPayConfigService.queryConfigList(req);
        assertEquals(2, all.getList().size());
        assertEquals(2, all.getPageDto().getCount());
        // The first config lists one ability.
        assertEquals(1, all.getList().get(0).getAbilityList().size());

        // With two rows, start 2 and pageSize 1 return one row while count stays 2, the total
        // across pages.
        req.setStart(2);
        req.setPageSize(1);
        PayConfigListResp page2 = scrmPayConfigService.queryConfigList(req);
        assertEquals(1, page2.getList().size());
        assertEquals(2, page2.getPageDto().getCount());
        assertEquals(1, page2.getPageDto().getCurPageCount());

        // The plain list with the same paging also counts 2, so the offline items are not part of
        // the paged result.
        PayConfigPlainListResp plainPage = scrmPayConfigService.queryConfigPlainList(req);
        assertEquals(1, plainPage.getList().size());
        assertEquals(2, plainPage.getPageDto().getCount());

        // Clearing both fields turns paging off and returns all seven entries.
        req.setStart(null);
        req.setPageSize(null);
        PayConfigPlainListResp plain = scrmPayConfigService.queryConfigPlainList(req);
        // 2个配置 + 5个线下支付项
        assertEquals(7, plain.getList().size());
        PayConfigChannelItem cmb = plain.getList().stream()
            .filter(i -> "cmb".equals(i.getPayChannelCode())).findFirst().get();
        assertEquals("招行商户" + uid, cmb.getMchName());
        assertEquals(5, plain.getList().stream().filter(i -> i.getNum().startsWith("$$offline$$")).count());

        // The filter keeps only the cmb config; none of the offline items match it.
        req.setMchName("招行商户" + uid);
        assertEquals(1, scrmPayConfigService.queryConfigPlainList(req).getList().size());
    }

    // A group is created as default with one config and an offline item, a duplicate name is
    // refused, then the group is renamed and given both configs; queries by corp, key and channel
    // type must agree, the only default group cannot be made non-default, and deletion empties
    // every lookup.
    @Test
    void configGroupsCreateRenameQueryDelete() throws IOException {
        String corpId = "corpG" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, "wxg" + uid));
        scrmPayConfigService.addConfig(cmbReq(corpId, "3089g" + uid));
        List<PayCorpAppChannel> channels = channels(corpId);

        PayConfigGroupAddReq add = new PayConfigGroupAddReq();
        add.setCorpId(corpId);
        add.setGroupName("主体" + uid);
        add.setIsDefault(1);
        add.setOperatorId(7L);
        // The group key is unknown before creation, so the offline item is given without a key
        // prefix here.
        add.setPayCorpAppChannelNums(Lists.newArrayList(channels.get(0).getNum(), "$$offline$$11"));
        scrmPayConfigService.editConfigGroup(add);
        // 同名的新主体
        assertThrows(BusinessException.class, () -> scrmPayConfigService.editConfigGroup(add));

        PayConfigBaseReq base = new PayConfigBaseReq();
        base.setCorpId(corpId);
        // The key is read through the default group, which works because this is the corp's only
        // group and it is marked default.
        String groupKey = scrmPayConfigService.getDefaultGroupKey(base);
        List<PayConfigGroupItem> defaults = scrmPayConfigService.queryDefaultConfigGroupItems(base);
        // One default item: the offline entry is not counted among the group items.
        assertEquals(1, defaults.size());
        assertEquals(channels.get(0).getNum(), defaults.get(0).getNum());
        assertEquals("微信商户wxg" + uid, defaults.get(0).getMchName());

        // 改名, 并换成两个配置
        add.setGroupKey(groupKey);
        add.setGroupName("主体改" + uid);
        // Setting groupKey turns the call into an edit; the offline item now carries the key as
        // its prefix, the form in which the plain list later reports it.
        add.setPayCorpAppChannelNums(Lists.newArrayList(channels.get(0).getNum(), channels.get(1).getNum(),
            groupKey + "$$offline$$11"));
        scrmPayConfigService.editConfigGroup(add);

        PayConfigGroupQuery query = new PayConfigGroupQuery();
        query.setCorpId(corpId);
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        query.setPageDto(pageDto);
        PayConfigGroupDtoResp groups = scrmPayConfigService.queryConfigGroup(query);
        assertEquals(1, groups.getList().size());
        assertEquals(1, groups.getPageDto().getCount());
        PayConfigGroupDto group = groups.getList().get(0);
        assertEquals("主体改" + uid, group.getGroupName());
        assertEquals(1, group.getIsDefault());
        // Two detail entries, the two channel configs; the offline item is not among them.
        assertEquals(2, group.getDetail().size());

        PayConfigGroupReq groupReq = new PayConfigGroupReq();
        groupReq.setCorpId(corpId);
        groupReq.setGroupKey(groupKey);
        groupReq.setChannelType(16);
        // Filtering the group by channel type 16 leaves only the cmb config.
        assertEquals(1, scrmPayConfigService.queryConfigGroupItems(groupReq).getList().size());

        List<PayConfigGroupDto> byKeys = scrmPayConfigService.queryConfigGroupByGroupKeys(Sets.newHashSet(groupKey));
        assertEquals(1, byKeys.size());
        assertEquals(2, byKeys.get(0).getDetail().size());

        // 线下项在分组下保存为扩展项
        PayConfigListReq listReq = new PayConfigListReq();
        listReq.setCorpId(corpId);
        listReq.setGroupKey(groupKey);
        assertTrue(scrmPayConfigService.queryConfigPlainList(listReq).getList().stream()
            .anyMatch(i -> (groupKey + "$$offline$$11").equals(i.getNum())));

        // 唯一的默认主体不能取消默认
        add.setIsDefault(0);
        // add still carries groupKey, so this edits the existing group; clearing isDefault on the
        // corp's only default group is refused.
        assertThrows(BusinessException.class, () -> scrmPayConfigService.editConfigGroup(add));

        // groupReq still holds channelType 16, and the whole group is expected to be gone
        // afterwards.
        scrmPayConfigService.deleteConfigGroup(groupReq);
        assertTrue(scrmPayConfigService.queryConfigGroup(query).getList().isEmpty());
        assertTrue(scrmPayConfigService.queryConfigGroupByGroupKeys(Sets.newHashSet(groupKey)).isEmpty());
        assertTrue(scrmPayConfigService.queryDefaultConfigGroupItems(base).isEmpty());
    }

    // getRefundMchInfo maps out refund nums to the merchant of the refund's config: refundSerialNo
    // is the stored outRefundNum, mchId and name come from the merchant config, and an empty set
    // yields an empty list.
    @Test
    void getRefundMchInfoOfStoredRefunds() throws IOException {
        String corpId = "corpR" + uid;
        String mchId = "wxr" + uid;
        scrmPayConfigService.addConfig(wechatReq(corpId, mchId));
        PayCorpAppChannel channel = channels(corpId).get(0);
        PayRefund refund = new PayRefund();
        refund.setRefundNum("tk" + uid);
        refund.setOutRefundNum("out" + uid);
        refund.setRefundAmount(BigDecimal.ONE);
        // The refund links to the merchant only through mchConfigId.
        refund.setMchConfigId(channel.getMchConfigId());
        refund.setIsDeleted(0L);
        payRefundMapper.insert(refund);

        List<RefundMchInfo> infos = scrmPayConfigService.getRefundMchInfo(Sets.newHashSet("out" + uid));
        assertEquals(1, infos.size());
        assertEquals("out" + uid, infos.get(0).getRefundSerialNo());
        assertEquals(mchId, infos.get(0).getMchId());
        assertEquals("微信商户" + mchId, infos.get(0).getMchName());
        assertTrue(scrmPayConfigService.getRefundMchInfo(Collections.emptySet()).isEmpty());
    }

    // An alipay config added through the service, with the appId the gateway knows, must be usable
    // by the alipay channel to precreate an order whose jump URL points at the gateway's QR path.
    @Test
    void alipayConfigAddedHereIsUsedForPrecreateOrder() throws IOException {
        String corpId = "corpP" + uid;
        scrmPayConfigService.addConfig(alipayReq(corpId, ALIPAY_APP_ID));
        PayCorpAppChannel channel = channels(corpId).get(0);

        // 启动时的证书部署(StartUpRunner -> syncCert)从pay_cert写出证书文件
        File certDir = new File("cert/" + ALIPAY_APP_ID);
        // Deleting first proves the files come from syncCert, since addConfig already wrote them
        // to the same directory.
        FileUtils.deleteDirectory(certDir);
        certDeployService.syncCert();
        assertTrue(new File(certDir, "appCertPublicKey_2021000000000001.crt").isFile());
        assertTrue(new File(certDir, "alipayRootCert.crt").isFile());

        PayMchConfig mch = payMchConfigMapper.selectById(channel.getMchConfigId());
        PayMchAppConfig mchApp = payMchAppConfigMapper.selectById(channel.getMchAppConfigId());
        JSONObject channelConfig = JSONObject.parseObject(mch.getChannelConfig());
        // putAll runs after parsing the merchant config, so keys in the merchant app config win on
        // any name clash.
        channelConfig.putAll(JSONObject.parseObject(mchApp.getConfig()));
        OrderCommand command = new OrderCommand();
        command.setOrderNum("zfp" + uid);
        command.setChannelType(7);
        command.setSubject("课程" + uid);
        command.setTotalAmount(new BigDecimal("10.00"));
        command.setTimeoutMinute(10);
        command.setChannelConfig(channelConfig.toJSONString());
        command.setMchConfigId(mch.getId());
        command.setMchAppConfigId(mchApp.getId());
        // Channel 7 is the alipay channel, matching the channelType set on the command.
        OrderChannelResult<?> result = payChannelContext.getChannel(7).order(command);
        // The third-party message is shown if the order fails.
        assertTrue(result.isSuccess(), result.getThirdPartMsg());
        assertTrue(result.getJumpUrl().contains("/stub/qr/"));
    }
}
