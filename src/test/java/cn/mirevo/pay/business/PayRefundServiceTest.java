/*
 * Tests the refund service end to end against the database. The cases cover refund requests
 * authorized by app secret or by RSA signature, limits on the refundable amount and on which corp
 * may refund, and setting the transfer target of a refund that falls back to a transfer. They also
 * cover the query methods over a stored successful refund. Each test builds its corp, app and paid
 * order with the base-class helpers, then checks both the service response and the rows left
 * behind.
 */
package cn.mirevo.pay.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.RefundOrderReq;
import cn.mirevo.pay.business.dto.request.RefundQueryReq;
import cn.mirevo.pay.business.dto.request.RefundRequest;
import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.RefundDetailResp;
import cn.mirevo.pay.business.dto.response.RefundOrderResp;
import cn.mirevo.pay.business.dto.response.RefundQueryResp;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.business.status.ConvertTransferStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.utils.DigitalSignatureUtil;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.error.ServiceErrorCode;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PayRefundServiceTest extends BusinessTestSupport {

    @Autowired
    private PayRefundService payRefundService;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayBizRefundBatchMapper bizRefundBatchMapper;
    @Autowired
    private PayBizRefundBatchRelationMapper bizRefundBatchRelationMapper;

    /**
     * corpId and appId are fixed per test instance from uid, so fill always targets this corp and
     * the order bo+uid.
     */
    private final String corpId = "corp" + uid;
    private final String appId = "app" + uid;

    private RefundRequest refundRequest(String bizRefundNum, String amount) {
        RefundRequest request = new RefundRequest();
        fill(request, bizRefundNum, amount);
        return request;
    }

    /**
     * Request amounts are cents as strings, and the stored header holds units with two decimals:
     * "3000" becomes 30.00.
     */
    private void fill(RefundRequest request, String bizRefundNum, String amount) {
        request.setCorpId(corpId);
        // The request id is derived from the refund number, so each refund number gets its own
        // request id.
        request.setRequestId("req" + bizRefundNum);
        request.setBizOrderNum("bo" + uid);
        request.setBizRefundNum(bizRefundNum);
        request.setAmount(amount);
        request.setRefundReason("退课");
    }

    private PayRefundHeader header(String bizRefundNum) {
        return payRefundHeaderMapper.queryByBizRefundNum(bizRefundNum);
    }

    @Test
    void refundPassesTheAuthorizationWithSecretOrSignature() throws Exception {
        PayApp payApp = app(corpId, appId, 1, "");
        // The left key signs requests, and the right key is stored on the app as its public key
        // for checking them.
        Pair<String, String> keys = DigitalSignatureUtil.getTupleKey();
        payApp.setPublicKey(keys.getRight());
        payAppMapper.updateById(payApp);
        order(appId, "bo" + uid, "100.00", OrderStatus.PAID);

        // 3000 cents is 30.00 of the 100.00 paid order.
        RefundRequest bySecret = refundRequest("br1" + uid, "3000");
        bySecret.setSecret(payApp.getSecret());
        assertTrue(payRefundService.refund(bySecret).isSuccess());
        PayRefundHeader stored = header("br1" + uid);
        // A new refund from the merchant waits for audit rather than going to the channel.
        assertEquals(RefundHeaderStatus.REFUND_WAIT_AUDIT.getValue(), stored.getStatus());
        assertEquals(new BigDecimal("30.00"), stored.getTotalAmount());
        assertEquals(appId, stored.getAppId());

        RefundRequest bySign = refundRequest("br2" + uid, "2000");
        // This request carries no secret. The signature is computed from the request as filled, so
        // a field changed afterwards would no longer match it.
        bySign.setSign(DigitalSignatureUtil.signFromSha1WithRSA(bySign, keys.getLeft()));
        assertTrue(payRefundService.refund(bySign).isSuccess());
        assertEquals(new BigDecimal("20.00"), header("br2" + uid).getTotalAmount());

        RefundRequest wrongSecret = refundRequest("br3" + uid, "100");
        wrongSecret.setSecret("wrong");
        BaseResponse refused = payRefundService.refund(wrongSecret);
        assertFalse(refused.isSuccess());
        // A wrong secret fails with SIGN_FAILED and leaves no header behind.
        assertEquals(ServiceErrorCode.SIGN_FAILED.getCode(), refused.getCode());
        assertNull(header("br3" + uid));

        // 已支付100元,已申请退款50元
        RefundRequest tooMuch = refundRequest("br4" + uid, "5001");
        tooMuch.setSecret(payApp.getSecret());
        BaseResponse exceeded = payRefundService.refund(tooMuch);
        assertFalse(exceeded.isSuccess());
        assertTrue(exceeded.getMsg().startsWith("退款金额超出"));
        assertNull(header("br4" + uid));

        // 别的企业不能退本企业业务线的订单
        PayApp otherApp = app("corpo" + uid, "appo" + uid, 1, "");
        RefundRequest foreign = refundRequest("br5" + uid, "100");
        foreign.setCorpId("corpo" + uid);
        foreign.setSecret(otherApp.getSecret());
        assertFalse(payRefundService.refund(foreign).isSuccess());
        assertNull(header("br5" + uid));
    }

    @Test
    void refundOrTransThenSetTheTransferTarget() {
        PayApp payApp = app(corpId, appId, 1, "");
        order(appId, "bo" + uid, "100.00", OrderStatus.PAID);
        RefundOrTransRequest request = new RefundOrTransRequest();
        // RefundOrTransRequest is filled through the RefundRequest helper, so it shares the corp
        // and order and asks for 4000 cents, which is 40.00.
        fill(request, "br" + uid, "4000");
        request.setSecret(payApp.getSecret());
        // Transfer type 1 becomes the header's transChannelType, which is checked below.
        request.setPayTransType(1);
        AliPayAccount account = new AliPayAccount();
        account.setRecAccNo("buyer@example.com");
        request.setAccountInfo(account);
        assertTrue(payRefundService.refundOrTrans(request).isSuccess());
        PayRefundHeader stored = header("br" + uid);
        assertEquals(1, stored.getTransChannelType());
        // The account is stored on the header as JSON text.
        assertEquals("buyer@example.com", JSON.parseObject(stored.getTransAccountInfo()).getString("recAccNo"));

        // 审核通过后进入退款批次
        stored.setStatus(RefundHeaderStatus.REFUND_INIT.getValue());
        // Audit is not run here. The status change and the batch rows are written directly, so
        // updateTransTargetInfo finds an approved refund inside a batch.
        payRefundHeaderMapper.updateById(stored);
        PayBizRefundBatch batch = new PayBizRefundBatch();
        batch.setBatchNum("pt" + uid);
        batch.setTotalRefundAmount(new BigDecimal("40.00"));
        bizRefundBatchMapper.insert(batch);
        PayBizRefundBatchRelation relation = new PayBizRefundBatchRelation();
        relation.setBatchNum(batch.getBatchNum());
        relation.setBizRefundNum("br" + uid);
        bizRefundBatchRelationMapper.insert(relation);

        TransTargetInfoReq target = new TransTargetInfoReq();
        target.setCorpId(corpId);
        target.setSecret(payApp.getSecret());
        target.setRequestId("target" + uid);
        target.setBizOrderNum("bo" + uid);
        target.setPayTransType(1);
        // The same account object is reused with a new address, so the target differs from the one
        // given in the original request.
        account.setRecAccNo("other@example.com");
        target.setAccountInfo(account);
        assertTrue(payRefundService.updateTransTargetInfo(target).isSuccess());

        stored = header("br" + uid);
        // Setting the target converts the refund into a transfer. The header moves to REFUND_ING,
        // a transfer row for the full 40.00 is created in AUDIT with the new account, and the
        // batch moves to REFUNDING.
        assertEquals(ConvertTransferStatus.CHECK_AND_CONVERT.getStatus(), stored.getConvertTrans());
        assertEquals(RefundHeaderStatus.REFUND_ING.getValue(), stored.getStatus());
        PayTrans trans = payTransMapper.selectOne(new LambdaQueryWrapper<PayTrans>().eq(PayTrans::getRefundHeaderId, stored.getId()));
        assertEquals(TransStatus.TRANS_STATUS_AUDIT.getValue(), trans.getStatus());
        assertEquals(new BigDecimal("40.00"), trans.getTransAmount());
        assertEquals("other@example.com", trans.getRecvCardNo());
        assertEquals(RefundBatchStatus.REFUNDING.getStatus(), bizRefundBatchMapper.selectById(batch.getId()).getStatus());
    }

    @Test
    void queriesOfStoredRefunds() {
        PayOrder payOrder = order(appId, "bo" + uid, "100.00", OrderStatus.PAID);
        // A header already refunded for 30.00 of the 100.00 order, with one successful refund row
        // tied to a merchant config.
        PayRefundHeader header = new PayRefundHeader();
        header.setAppId(appId);
        header.setBizOrderNum("bo" + uid);
        header.setBizRefundNum("br" + uid);
        header.setTotalAmount(new BigDecimal("30.00"));
        header.setSuccessAmount(new BigDecimal("30.00"));
        header.setStatus(RefundHeaderStatus.REFUND_SUCCESS.getValue());
        payRefundHeaderMapper.insert(header);
        PayMchConfig mchConfig = new PayMchConfig();
        mchConfig.setMchId("m" + uid);
        payMchConfigMapper.insert(mchConfig);
        PayRefund refund = new PayRefund();
        refund.setRefundHeaderId(header.getId());
        refund.setOrderNum(payOrder.getOrderNum());
        refund.setRefundNum("tk" + uid);
        refund.setRefundAmount(new BigDecimal("30.00"));
        refund.setStatus(RefundStatus.REFUND_SUCCESS.getValue());
        refund.setMchConfigId(mchConfig.getId());
        payRefundMapper.insert(refund);

        // queryRefund reports amounts in cents: 10000 paid, 3000 refunded and 7000 remaining,
        // since 100.00 − 30.00 = 70.00.
        RefundQueryReq queryReq = new RefundQueryReq();
        queryReq.setBizOrderNum("bo" + uid);
        RefundQueryResp query = payRefundService.queryRefund(queryReq).getData();
        assertEquals(10000L, query.getPayAmount());
        assertEquals(3000L, query.getHaveRefundAmount());
        assertEquals(7000L, query.getRemainAmount());
        assertTrue(query.isCanBackRefund());

        RefundOrderReq orderReq = new RefundOrderReq();
        orderReq.setBizRefundNum("br" + uid);
        RefundOrderResp refundOrder = payRefundService.queryRefundOrder(orderReq).getData();
        assertEquals(payOrder.getOrderNum(), refundOrder.getOrderNum());
        // The refund order gives successAmount as a two-decimal string, while queryRefund returns
        // long cents.
        assertEquals("30.00", refundOrder.getSuccessAmount());
        assertEquals(1, refundOrder.getRefundDetails().size());

        RefundDetailResp detail = payRefundService.queryRefundDetailByBizRefundNum("br" + uid);
        // The detail's merchant id comes from the config linked through mchConfigId. An unknown
        // refund number returns null instead of throwing.
        assertFalse(detail.getIsMarkRefund());
        assertEquals("m" + uid, detail.getRefundAmountAndMchDtos().get(0).getRefundMchId());
        assertNull(payRefundService.queryRefundDetailByBizRefundNum("none" + uid));
    }
}
