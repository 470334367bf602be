/*
 * Tests how the transaction and event services record channel results and tell merchants about
 * status changes. Apps with callback type 2 are reached by HTTP POST to the local receiver, and
 * apps with type 1 by Kafka records keyed by app id. Each test checks the updated rows and the
 * delivered message, then waits for the stored message or event to reach SUCCESS. Kafka consumers
 * use a group unique to the test instance and start from the earliest offset, so records published
 * before the first poll are still read.
 */
package cn.mirevo.pay.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayMessageType;
import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.PayEventService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.OrderHeaderStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayMessage;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayMessageMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class PayTransactionServiceTest extends BusinessTestSupport {

    @Autowired
    private PayTransactionService payTransactionService;
    @Autowired
    private PayEventPublisher payEventPublisher;
    @Autowired
    private PayEventService payEventService;
    @Autowired
    private PayCorpAppChannelMapper payCorpAppChannelMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayMessageMapper payMessageMapper;
    @Autowired
    private PayEventMapper payEventMapper;
    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;
    @Value("${pay.kafka.messageTopic}")
    private String messageTopic;
    @Value("${pay.kafka.eventTopic}")
    private String eventTopic;

    private KafkaConsumer<String, String> consumer(String topic) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // A fresh group with an earliest reset reads the whole topic, including other tests'
        // records, which is why consume filters by key.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "test" + uid);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
        consumer.subscribe(Collections.singletonList(topic));
        return consumer;
    }

    /**
     * 等待发给该业务线的kafka消息
     */
    private JSONObject consume(KafkaConsumer<String, String> consumer, String appId) {
        // Polls in 500 ms steps for up to 20 seconds and returns the first record keyed by appId.
        // Records for other apps are passed over within this call.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                if (appId.equals(record.key())) {
                    return JSON.parseObject(record.value());
                }
            }
        }
        throw new AssertionError("no kafka message for " + appId);
    }

    private PayMessage message(String appId) {
        // selectOne fails if more than one row matches. Each app id here is new, so there is at
        // most one message per app.
        return payMessageMapper.selectOne(new LambdaQueryWrapper<PayMessage>().eq(PayMessage::getAppId, appId));
    }

    @Test
    void orderChannelResultIsRecorded() {
        String appId = "app" + uid;
        // Only a corp-app-channel row is set up. The new order takes its app id from this row,
        // found through the channel num in the request.
        PayCorpAppChannel corpAppChannel = new PayCorpAppChannel();
        corpAppChannel.setNum("c" + uid);
        corpAppChannel.setAppId(appId);
        payCorpAppChannelMapper.insert(corpAppChannel);
        OrderRequest request = new OrderRequest();
        request.setRequestId("req" + uid);
        request.setChannelType(7);
        // An order total of 1000 cents and a header amount of 3000 cents are stored as 10.00 and
        // 30.00.
        request.setTotalAmount("1000");
        request.setCorpAppChannelNum("c" + uid);
        OrderHeaderDto headerDto = new OrderHeaderDto();
        headerDto.setBizOrderNum("bo" + uid);
        headerDto.setAmount("3000");
        request.setOrderHeaderDto(headerDto);
        OrderCommand command = new OrderCommand();
        command.setOrderNum("zf" + uid);
        command.setChannelType(7);
        OrderChannelResult<JSONObject> result = new OrderChannelResult<>();
        result.setSuccess(true);
        result.setOutOrderNum("out" + uid);
        JSONObject data = new JSONObject();
        data.put("qr_code", "https://qr.example/" + uid);
        result.setData(data);

        // A successful channel result stores the order as UNPAID and returns the channel data,
        // such as qr_code, as extra data.
        BaseResponse response = payTransactionService.handleOrderChannelResultWithTransaction(result, command, request);
        assertTrue(response.isSuccess());
        OrderData orderData = (OrderData) response.getData();
        assertEquals("zf" + uid, orderData.getOrderNum());
        assertEquals("https://qr.example/" + uid, orderData.getExtraData().get("qr_code"));
        PayOrder payOrder = payOrderMapper.queryByOrderNum("zf" + uid);
        assertEquals(OrderStatus.UNPAID.getValue(), payOrder.getStatus());
        assertEquals(new BigDecimal("10.00"), payOrder.getTotalAmount());
        assertEquals(appId, payOrder.getAppId());
        assertEquals(new BigDecimal("30.00"), payOrderHeaderMapper.selectById(payOrder.getOrderHeaderId()).getAmount());

        // The same command with a failed result returns the channel's code and message as subCode
        // and msg.
        result.setSuccess(false);
        result.setThirdPartCode("ACQ.TRADE_HAS_CLOSE");
        result.setThirdPartMsg("交易已关闭");
        BaseResponse failed = payTransactionService.handleOrderChannelResultWithTransaction(result, command, request);
        assertFalse(failed.isSuccess());
        assertEquals("ACQ.TRADE_HAS_CLOSE", failed.getSubCode());
        assertEquals("交易已关闭", failed.getMsg());
    }

    @Test
    void statusChangesUpdateRowsAndTellTheMerchant() throws Exception {
        BlockingQueue<String> posted = queue();
        HttpServer server = receiver(posted);
        try (KafkaConsumer<String, String> kafka = consumer(messageTopic)) {
            // 支付成功:post到业务线的下单回调地址
            String urlApp = "url" + uid;
            // Callback type 2 with the receiver's base URL sends this app's notices over HTTP.
            app("corp" + urlApp, urlApp, 2, "http://127.0.0.1:" + server.getAddress().getPort());
            PayOrder unpaid = order(urlApp, "bo" + urlApp, "10.00", OrderStatus.UNPAID);
            // The rows are checked right after publish, so the status update must be done when
            // publish returns. Only the notice to the merchant is waited for.
            payEventPublisher.publish(OrderCallBackData.builder().orderNum(unpaid.getOrderNum())
                    .preOrderStatus(OrderStatus.UNPAID).postOrderStatus(OrderStatus.PAID)
                    .outOrderNum("out" + uid).succDate(new Date()).build());
            assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum(unpaid.getOrderNum()).getStatus());
            assertEquals(OrderHeaderStatus.PAID.getValue(), payOrderHeaderMapper.selectById(unpaid.getOrderHeaderId()).getStatus());
            String orderMessage = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(orderMessage.startsWith("/order "));
            // The posted JSON holds the payload as a string in its body field, so it is parsed
            // twice. substring(7) drops the "/order " prefix.
            assertEquals("out" + uid, JSON.parseObject(JSON.parseObject(orderMessage.substring(7)).getString("body")).getString("outOrderNum"));
            // The stored message reaches SUCCESS once the receiver answers 200. eventually allows
            // about 10 seconds for this.
            assertTrue(eventually(() -> PayMessageStatus.SUCCESS.getValue().equals(message(urlApp).getStatus())));

            // 退款成功:发kafka
            String kafkaApp = "kafka" + uid;
            // Callback type 1 with no URL sends this app's notices to Kafka.
            app("corp" + kafkaApp, kafkaApp, 1, "");
            PayOrder paid = order(kafkaApp, "bo" + kafkaApp, "30.00", OrderStatus.PAID);
            // A refund in progress for the full 30.00 of the paid order, with one row in
            // REFUNDING.
            PayRefundHeader header = new PayRefundHeader();
            header.setAppId(kafkaApp);
            header.setBizOrderNum(paid.getBizOrderNum());
            header.setBizRefundNum("br" + uid);
            header.setTotalAmount(new BigDecimal("30.00"));
            header.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
            payRefundHeaderMapper.insert(header);
            PayRefund refund = new PayRefund();
            refund.setRefundHeaderId(header.getId());
            refund.setOrderNum(paid.getOrderNum());
            refund.setRefundNum("tk" + uid);
            refund.setRefundAmount(new BigDecimal("30.00"));
            refund.setStatus(RefundStatus.REFUNDING.getValue());
            payRefundMapper.insert(refund);
            payEventPublisher.publish(RefundCallBackData.builder().orderNum(paid.getOrderNum()).refundNum("tk" + uid)
                    .preRefundStatus(RefundStatus.REFUNDING).postRefundStatus(RefundStatus.REFUND_SUCCESS)
                    .outRefundNum("outtk" + uid).refundDate(new Date()).build());
            // Success updates the refund row and its header, and marks the order as refunded.
            assertEquals(RefundStatus.REFUND_SUCCESS.getValue(), payRefundMapper.queryByRefundNum("tk" + uid).getStatus());
            assertEquals(RefundHeaderStatus.REFUND_SUCCESS.getValue(), payRefundHeaderMapper.selectById(header.getId()).getStatus());
            assertTrue(payOrderMapper.queryByOrderNum(paid.getOrderNum()).getRefunded());
            // The Kafka record is keyed by app id and carries msgType REFUND and the business
            // refund number.
            JSONObject refundMessage = consume(kafka, kafkaApp);
            assertEquals(PayMessageType.REFUND.getValue(), refundMessage.getInteger("msgType"));
            assertEquals("br" + uid, refundMessage.getString("bizRefundNum"));
            assertTrue(eventually(() -> PayMessageStatus.SUCCESS.getValue().equals(message(kafkaApp).getStatus())));

            // 转账成功:post到业务线的转账回调地址
            PayTrans trans = new PayTrans();
            trans.setAppId(urlApp);
            trans.setBizTransNum("bt" + uid);
            trans.setTransNum("zz" + uid);
            trans.setTransAmount(new BigDecimal("5.00"));
            trans.setStatus(TransStatus.TRANS_STATUS_DEALING.getValue());
            payTransMapper.insert(trans);
            payEventPublisher.publish(TransCallBackData.builder().transNum("zz" + uid)
                    .preTransStatus(TransStatus.TRANS_STATUS_DEALING).postTransStatus(TransStatus.TRANS_STATUS_SUCC)
                    .outTransNum("outzz" + uid).build());
            assertEquals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTransMapper.selectById(trans.getId()).getStatus());
            String transMessage = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(transMessage.startsWith("/trans "));
            // Unlike the order notice, the transfer post is parsed once, with bizTransNum at the
            // top level.
            assertEquals("bt" + uid, JSON.parseObject(transMessage.substring(7)).getString("bizTransNum"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Builds an unsaved RefundAuditPass event whose unique id and refund number are derived from
     * appId.
     */
    private PayEvent event(String appId) {
        PayEvent event = new PayEvent();
        event.setUniqueId(appId + "e");
        event.setAppId(appId);
        event.setBizRefundNum("br" + appId);
        event.setEventType(PayEventType.RefundAuditPass.getType());
        event.setMessage("{\"remark\":\"同意\"}");
        event.setStatus(PayMessageStatus.WAITING.getValue());
        return event;
    }

    @Test
    void auditEventsArePushedOnBothRoutes() throws Exception {
        BlockingQueue<String> posted = queue();
        HttpServer server = receiver(posted);
        try (KafkaConsumer<String, String> kafka = consumer(eventTopic)) {
            String urlApp = "url" + uid;
            String kafkaApp = "kafka" + uid;
            app("corp" + urlApp, urlApp, 2, "http://127.0.0.1:" + server.getAddress().getPort());
            app("corp" + kafkaApp, kafkaApp, 1, "");
            List<PayEvent> events = Lists.newArrayList(event(urlApp), event(kafkaApp));
            // The events are inserted before pushing, which gives them the ids used by the status
            // checks below.
            payEventMapper.batchInsert(events);
            // The test does not rely on delivery being finished when this call returns. It waits
            // on the queue and on Kafka instead.
            payEventService.pushEventAsync(events);

            String postedEvent = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(postedEvent.startsWith("/event "));
            JSONObject urlEvent = JSON.parseObject(postedEvent.substring(7));
            assertEquals("br" + urlApp, urlEvent.getString("bizRefundNum"));
            // For an event, the body field carries the event's message text as stored.
            assertEquals("{\"remark\":\"同意\"}", urlEvent.getString("body"));
            assertEquals(PayEventType.RefundAuditPass.getType(), consume(kafka, kafkaApp).getInteger("eventType"));
            // Both routes, HTTP and Kafka, must mark their event SUCCESS.
            for (PayEvent event : events) {
                assertTrue(eventually(() -> PayMessageStatus.SUCCESS.getValue().equals(payEventMapper.selectById(event.getId()).getStatus())));
            }
        } finally {
            server.stop(0);
        }
    }
}
