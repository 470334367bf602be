/*
 * Integration tests for order, refund, transfer, batch and event mapper statements against the
 * configured database. Each test inserts rows tagged with a per-instance nanoTime suffix, then
 * checks paging, counting, status updates, batch statistics and id backfill. Paging goes through
 * the page helper. Inserts fill generated ids that later rows and queries reuse. One assertion
 * relies on a stored channel-service row for "weixin" that already exists in the database.
 */
package cn.mirevo.pay.dao.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.dao.dto.PayRefundExt;
import cn.mirevo.pay.dao.dto.PayRefundQuery;
import cn.mirevo.pay.dao.dto.PayTransBatchStatistics;
import cn.mirevo.pay.dao.dto.RefundListItem;
import cn.mirevo.pay.dao.dto.TransBatchItemQuery;
import cn.mirevo.pay.dao.dto.TransListQueryReq;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;

import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PayApplication.class)
class TransactionMapperTest {

    private final String uid = String.valueOf(System.nanoTime());

    @Autowired
    private PayOrderHeaderMapper payOrderHeaderMapper;
    @Autowired
    private PayRefundHeaderMapper payRefundHeaderMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayTransMapper payTransMapper;
    @Autowired
    private PayEventMapper payEventMapper;
    @Autowired
    private PayChannelServiceMapper payChannelServiceMapper;
    @Autowired
    private PayBizTransBatchMapper bizTransBatchMapper;
    @Autowired
    private PayBizTransBatchRelationMapper bizTransBatchRelationMapper;

    /**
     * pageNum counts from 1: with three matching rows, page(2, 2) covers only the third row, so
     * one item comes back.
     */
    private PageDto page(int pageNum, int pageSize) {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(pageNum);
        pageDto.setPageSize(pageSize);
        return pageDto;
    }

    @Test
    void orderAndRefundStatements() {
        PayOrderHeader orderHeader = new PayOrderHeader();
        orderHeader.setBizOrderNum("bo" + uid);
        payOrderHeaderMapper.insert(orderHeader);
        assertEquals(orderHeader.getId(), payOrderHeaderMapper.queryByBizOrderNum("bo" + uid).getId());
        // This reads a channel-service row the test does not insert, so the database must already
        // hold 365 for "weixin".
        assertEquals(365, payChannelServiceMapper.queryRefundValidGapByChannelCode("weixin"));

        // Three headers are inserted, each with one refund. The loop index is appended so the biz
        // refund nums and refund nums differ, for example "br"+uid+"0" to "br"+uid+"2".
        for (int i = 0; i < 3; i++) {
            PayRefundHeader header = new PayRefundHeader();
            header.setAppId("app" + uid);
            header.setBizOrderNum("bo" + uid);
            header.setBizRefundNum("br" + uid + i);
            header.setTotalAmount(BigDecimal.ONE);
            header.setStatus(RefundHeaderStatus.REFUND_WAIT_AUDIT.getValue());
            payRefundHeaderMapper.insert(header);
            PayRefund refund = new PayRefund();
            refund.setRefundHeaderId(header.getId());
            refund.setRefundNum("r" + uid + i);
            payRefundMapper.insert(refund);
        }
        PayRefundQuery query = new PayRefundQuery();
        query.setAppIds(Collections.singleton("app" + uid));
        query.setPageDto(page(2, 2));
        List<RefundListItem> items = payRefundHeaderMapper.queryPayRefundHeader(query);
        assertEquals(1, items.size());
        // The only row on page 2 is the first-inserted header, so the statement orders later
        // inserts first.
        assertEquals("br" + uid + "0", items.get(0).getBizRefundNum());
        // The count ignores paging and returns all three matching headers.
        assertEquals(3, payRefundHeaderMapper.countPayRefundHeader(query));
        // An empty app id set narrows the count to zero rather than lifting the filter.
        query.setAppIds(Collections.emptySet());
        assertEquals(0, payRefundHeaderMapper.countPayRefundHeader(query));

        // Only header 1 changes; its status becomes REFUND_INIT and updateBy records 7.
        payRefundHeaderMapper.updateStatusByBizRefundNums(Lists.newArrayList("br" + uid + "1"),
                RefundHeaderStatus.REFUND_INIT.getValue(), 7L);
        PayRefundHeader updated = payRefundHeaderMapper.queryByBizRefundNum("br" + uid + "1");
        assertEquals(RefundHeaderStatus.REFUND_INIT.getValue(), updated.getStatus());
        assertEquals(7L, updated.getUpdateBy());

        // The result joins each refund to its header, so it carries both the refund num and the
        // header's biz refund num.
        List<PayRefundExt> refunds = payRefundMapper.queryByBizRefundNums(Lists.newArrayList("br" + uid + "2"));
        assertEquals("r" + uid + "2", refunds.get(0).getRefundNum());
        assertEquals("br" + uid + "2", refunds.get(0).getBizRefundNum());
        // An empty list returns an empty result rather than an error.
        assertTrue(payRefundMapper.queryByBizRefundNums(Collections.emptyList()).isEmpty());
    }

    @Test
    void transStatements() {
        PayBizTransBatch batch = new PayBizTransBatch();
        batch.setBatchNum("pz" + uid);
        batch.setCorpId("corp" + uid);
        bizTransBatchMapper.insert(batch);
        // Three transfers go into one batch, one per status. The status value forms part of the
        // request id and trans num, which keeps them distinct.
        for (TransStatus status : new TransStatus[] {TransStatus.TRANS_STATUS_SUCC, TransStatus.TRANS_STATUS_FAILED,
                TransStatus.TRANS_STATUS_AUDIT}) {
            PayTrans trans = new PayTrans();
            trans.setAppId("app" + uid);
            trans.setRequestId("req" + uid + status.getValue());
            trans.setTransNum("t" + uid + status.getValue());
            trans.setTransAmount(new BigDecimal("5.00"));
            trans.setStatus(status.getValue());
            payTransMapper.insert(trans);
            PayBizTransBatchRelation relation = new PayBizTransBatchRelation();
            relation.setBatchNum(batch.getBatchNum());
            relation.setTransId(trans.getId());
            bizTransBatchRelationMapper.insert(relation);
        }
        TransListQueryReq query = new TransListQueryReq();
        query.setAppId("app" + uid);
        query.setStatusList(Lists.newArrayList(TransStatus.TRANS_STATUS_AUDIT.getValue()));
        query.setPageDto(page(1, 10));
        // The expected request ids show the audit status value renders as "-1", and the success
        // value as "2" below.
        assertEquals("req" + uid + "-1", payTransMapper.queryList(query).get(0).getRequestId());
        assertEquals(1, payTransMapper.countList(query));

        // Moving the audit transfer to draft leaves no row in the audit filter, so the count drops
        // to 0.
        payTransMapper.updateStatusByRequestIds(Lists.newArrayList("req" + uid + "-1"),
                TransStatus.TRANS_STATUS_DRAFT.getValue(), 7L);
        assertEquals(0, payTransMapper.countList(query));

        // At this point the statuses are success, failed and draft. The count is 3 and the success
        // count is 1. The fail amount is 5.00, so only the one failed row's 5.00 is counted, and
        // the draft row is not.
        PayTransBatchStatistics statistics = bizTransBatchMapper.statistics(Lists.newArrayList(batch.getBatchNum())).get(0);
        assertEquals(3, statistics.getCount());
        assertEquals(1, statistics.getSuccessCount());
        assertEquals(new BigDecimal("5.00"), statistics.getFailAmount());

        TransBatchItemQuery itemQuery = new TransBatchItemQuery();
        itemQuery.setCorpId("corp" + uid);
        itemQuery.setTransBatchNum(batch.getBatchNum());
        itemQuery.setTransStatusList(Lists.newArrayList(TransStatus.TRANS_STATUS_SUCC.getValue()));
        // Only the successful transfer's request id is returned for this corp and batch.
        assertEquals(Lists.newArrayList("req" + uid + "2"), bizTransBatchRelationMapper.queryRequestIdsByQuery(itemQuery));
    }

    @Test
    void eventBatchInsertFillsIds() {
        PayEvent event = new PayEvent();
        event.setUniqueId("e" + uid);
        event.setAppId("app" + uid);
        // batchInsert writes the generated id back into the event object passed in the list.
        payEventMapper.batchInsert(Lists.newArrayList(event));
        assertNotNull(event.getId());
        // The status was never set, yet the stored row reads 0, so the insert or the table
        // supplies that default.
        assertEquals(0, payEventMapper.selectById(event.getId()).getStatus());
    }
}
