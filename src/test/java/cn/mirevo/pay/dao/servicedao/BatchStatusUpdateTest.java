/*
 * Integration tests for the service-DAO roll-ups. After a child refund or transfer changes,
 * updateRefundHeader and updateTransBatch recompute the parent header's and batch's status and
 * success amount from all of its children. Each test saves the changed child with updateById
 * before calling the roll-up, then rereads the parents by id. Helpers build a 10.00 refund header
 * linked to its refund batch by biz refund num, and transfers linked to their batch through
 * relation rows.
 */
package cn.mirevo.pay.dao.servicedao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PayApplication.class)
class BatchStatusUpdateTest {

    private final String uid = String.valueOf(System.nanoTime());

    @Autowired
    private PayRefundServiceDao payRefundServiceDao;
    @Autowired
    private PayTransServiceDao payTransServiceDao;
    @Autowired
    private PayBizRefundBatchMapper bizRefundBatchMapper;
    @Autowired
    private PayBizRefundBatchRelationMapper bizRefundBatchRelationMapper;
    @Autowired
    private PayBizTransBatchMapper bizTransBatchMapper;
    @Autowired
    private PayBizTransBatchRelationMapper bizTransBatchRelationMapper;
    @Autowired
    private PayOrderMapper payOrderMapper;

    /**
     * The refund num is built from the amount, so refunds within one test need distinct amounts or
     * their nums repeat.
     */
    private PayRefund refund(PayRefundHeader header, String amount, RefundStatus status) {
        PayRefund refund = new PayRefund();
        refund.setRefundHeaderId(header.getId());
        refund.setRefundNum("r" + uid + amount);
        refund.setRefundAmount(new BigDecimal(amount));
        refund.setStatus(status.getValue());
        payRefundServiceDao.getPayRefundMapper().insert(refund);
        return refund;
    }

    /**
     * The header and its batch both total 10.00. The relation row ties the batch to the header by
     * biz refund num, which is how the batch roll-up finds it.
     */
    private PayRefundHeader refundHeaderInBatch(String bizRefundNum) {
        PayRefundHeader header = new PayRefundHeader();
        header.setBizRefundNum(bizRefundNum);
        header.setTotalAmount(new BigDecimal("10.00"));
        header.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
        payRefundServiceDao.getPayRefundHeaderMapper().insert(header);
        PayBizRefundBatch batch = new PayBizRefundBatch();
        batch.setBatchNum("pt" + bizRefundNum);
        batch.setTotalRefundAmount(new BigDecimal("10.00"));
        batch.setStatus(RefundBatchStatus.INIT.getStatus());
        bizRefundBatchMapper.insert(batch);
        PayBizRefundBatchRelation relation = new PayBizRefundBatchRelation();
        relation.setBatchNum(batch.getBatchNum());
        relation.setBizRefundNum(bizRefundNum);
        bizRefundBatchRelationMapper.insert(relation);
        return header;
    }

    @Test
    void refundHeaderAndBatchFollowTheRefunds() {
        PayRefundHeader header = refundHeaderInBatch("br" + uid);
        PayRefund first = refund(header, "6.00", RefundStatus.REFUND_SUCCESS);
        PayRefund second = refund(header, "4.00", RefundStatus.REFUNDING);

        // With 6.00 succeeded and 4.00 still refunding out of 10.00, the header becomes
        // partial-in-progress with 6.00 succeeded. Its batch becomes refunding with 6.00.
        payRefundServiceDao.updateRefundHeader(first);
        PayRefundHeader stored = payRefundServiceDao.getPayRefundHeaderMapper().selectById(header.getId());
        assertEquals(RefundHeaderStatus.REFUND_PARTIAL_ING.getValue(), stored.getStatus());
        assertEquals(new BigDecimal("6.00"), stored.getSuccessAmount());
        PayBizRefundBatch batch = bizRefundBatchRelationMapper.queryBizRefundBatchByBizRefundNum(header.getBizRefundNum());
        assertEquals(RefundBatchStatus.REFUNDING.getStatus(), batch.getStatus());
        assertEquals(new BigDecimal("6.00"), batch.getSuccessRefundAmount());

        // 其余退款失败:部分成功完成
        second.setStatus(RefundStatus.REFUND_FAILED.getValue());
        payRefundServiceDao.getPayRefundMapper().updateById(second);
        payRefundServiceDao.updateRefundHeader(second);
        stored = payRefundServiceDao.getPayRefundHeaderMapper().selectById(header.getId());
        assertEquals(RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue(), stored.getStatus());

        // 全部成功
        second.setStatus(RefundStatus.REFUND_SUCCESS.getValue());
        payRefundServiceDao.getPayRefundMapper().updateById(second);
        payRefundServiceDao.updateRefundHeader(second);
        stored = payRefundServiceDao.getPayRefundHeaderMapper().selectById(header.getId());
        assertEquals(RefundHeaderStatus.REFUND_SUCCESS.getValue(), stored.getStatus());
        // The batch read earlier is a snapshot from before this roll-up, so it is reread by id.
        batch = bizRefundBatchMapper.selectById(batch.getId());
        assertEquals(RefundBatchStatus.FINISH.getStatus(), batch.getStatus());
        assertEquals(new BigDecimal("10.00"), batch.getSuccessRefundAmount());
    }

    @Test
    void refundHeaderWithOnlyFailedRefundsFails() {
        PayRefundHeader header = refundHeaderInBatch("bf" + uid);
        // A header whose only refund has failed, with no success at all, ends as failed.
        PayRefund failed = refund(header, "10.00", RefundStatus.REFUND_FAILED);
        payRefundServiceDao.updateRefundHeader(failed);
        assertEquals(RefundHeaderStatus.REFUND_FAIL.getValue(),
                payRefundServiceDao.getPayRefundHeaderMapper().selectById(header.getId()).getStatus());
    }

    @Test
    void availableRefundAmountIsWhatTheOrderHasLeft() {
        // The order totals 10.00. The refunds of 6.00 succeeded, 1.00 failed and 2.00 refunding
        // leave 10.00 - 6.00 - 2.00 = 2.00, so failed refunds are excluded and pending ones are
        // reserved.
        PayOrder payOrder = new PayOrder();
        payOrder.setOrderNum("o" + uid);
        payOrder.setTotalAmount(new BigDecimal("10.00"));
        payOrderMapper.insert(payOrder);
        PayRefundHeader header = refundHeaderInBatch("ba" + uid);
        for (PayRefund refund : Arrays.asList(refund(header, "6.00", RefundStatus.REFUND_SUCCESS),
                refund(header, "1.00", RefundStatus.REFUND_FAILED), refund(header, "2.00", RefundStatus.REFUNDING))) {
            // The refunds are tied to the order through the order num, written after insert with
            // updateById.
            refund.setOrderNum(payOrder.getOrderNum());
            payRefundServiceDao.getPayRefundMapper().updateById(refund);
        }
        // compareTo ignores scale, so 2.0 and 2.00 count as equal here.
        assertEquals(0, new BigDecimal("2.00").compareTo(payRefundServiceDao.queryOrderAvailableRefundAmount("o" + uid)));
    }

    /**
     * Like the refund helper, the trans num comes from the amount, so transfers in one batch need
     * distinct amounts.
     */
    private PayTrans trans(PayBizTransBatch batch, String amount, TransStatus status) {
        PayTrans trans = new PayTrans();
        trans.setTransNum("t" + uid + amount);
        trans.setTransAmount(new BigDecimal(amount));
        trans.setStatus(status.getValue());
        payTransServiceDao.getPayTransMapper().insert(trans);
        PayBizTransBatchRelation relation = new PayBizTransBatchRelation();
        relation.setBatchNum(batch.getBatchNum());
        relation.setTransId(trans.getId());
        bizTransBatchRelationMapper.insert(relation);
        return trans;
    }

    @Test
    void transBatchFollowsItsTransfers() {
        PayBizTransBatch batch = new PayBizTransBatch();
        batch.setBatchNum("pz" + uid);
        batch.setTotalTransAmount(new BigDecimal("30.00"));
        // The transfer batch uses the RefundBatchStatus values for its status as well.
        batch.setStatus(RefundBatchStatus.INIT.getStatus());
        bizTransBatchMapper.insert(batch);
        PayTrans paid = trans(batch, "10.00", TransStatus.TRANS_STATUS_SUCC);
        PayTrans dealing = trans(batch, "20.00", TransStatus.TRANS_STATUS_DEALING);

        // With 10.00 paid and 20.00 still dealing out of 30.00, the batch becomes refunding with
        // 10.00 succeeded.
        payTransServiceDao.updateTransBatch(paid);
        PayBizTransBatch stored = bizTransBatchMapper.selectById(batch.getId());
        assertEquals(RefundBatchStatus.REFUNDING.getStatus(), stored.getStatus());
        assertEquals(new BigDecimal("10.00"), stored.getSuccessTransAmount());

        // Once the 20.00 transfer also succeeds, 10.00 + 20.00 reaches the 30.00 total, so the
        // batch finishes.
        dealing.setStatus(TransStatus.TRANS_STATUS_SUCC.getValue());
        payTransServiceDao.getPayTransMapper().updateById(dealing);
        payTransServiceDao.updateTransBatch(dealing);
        stored = bizTransBatchMapper.selectById(batch.getId());
        assertEquals(RefundBatchStatus.FINISH.getStatus(), stored.getStatus());
        assertEquals(new BigDecimal("30.00"), stored.getSuccessTransAmount());
        // The lookup by trans num returns the same row inserted by the helper.
        assertEquals(paid.getId(), payTransServiceDao.queryTransByTransNum(paid.getTransNum()).getId());
    }
}
