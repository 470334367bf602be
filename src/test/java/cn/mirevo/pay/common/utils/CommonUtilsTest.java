/*
 * Spring Boot integration tests that load the full application context and check three behaviours.
 * A refund whose request fails the signature check comes back as a failure response carrying the
 * sign-failed code. A Kafka client bean reports its own successful sends to a listener set on it.
 * Generated key pairs carry a 2048-bit RSA modulus. The tests share no state, but the Kafka test
 * needs the configured message topic and a broker that acknowledges within ten seconds.
 */
package cn.mirevo.pay.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.error.ServiceErrorCode;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.support.ProducerListener;

@SpringBootTest(classes = PayApplication.class)
class CommonUtilsTest {

    @Autowired
    private PayRefundService payRefundService;
    @Autowired
    private ApplicationContext applicationContext;
    @Value("${pay.kafka.messageTopic}")
    private String messageTopic;

    @Test
    void aRefusedRequestOfASubclassGetsTheFailureResponse() {
        // 退款接口的参数类型是RefundRequest,传入其子类;企业没有业务线,验签不通过
        BaseResponse refused = payRefundService.refund(new RefundOrTransRequest());
        // The refusal is reported inside the returned response rather than thrown, so the test
        // reads both the success flag and the error code.
        assertFalse(refused.isSuccess());
        assertEquals(ServiceErrorCode.SIGN_FAILED.getCode(), refused.getCode());
    }

    @Test
    void eachKafkaClientHearsItsOwnSends() throws Exception {
        KafkaClientUtils first = applicationContext.getBean(KafkaClientUtils.class);
        applicationContext.getBean(KafkaClientUtils.class);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener is set on the same bean that sends below, so its onSuccess callback sees
        // the acknowledgement of that send.
        first.setProducerListener(new ProducerListener<String, String>() {
            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                // The callback may run on a producer thread rather than the test thread, so keys
                // go into a thread-safe queue for the test thread to read.
                heard.add(key);
            }
        });
        // The nanoTime suffix makes the key differ on every run, so the polled key can only match
        // this send.
        String key = "CommonUtilsTest" + System.nanoTime();
        // This blocks until the broker acknowledges; after ten seconds get throws TimeoutException
        // and the test fails instead of hanging.
        first.sendMessage(messageTopic, key, "{}").get(10, TimeUnit.SECONDS);
        // poll returns null if onSuccess has not run within ten seconds, which fails this
        // assertion.
        assertEquals(key, heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void newMerchantKeysAre2048Bits() throws Exception {
        // The right element is the Base64 text of the X.509-encoded public key, as the decoding
        // below requires.
        Pair<String, String> keys = DigitalSignatureUtil.getTupleKey();
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(keys.getRight())));
        // The bit length of the modulus is the RSA key size, so a 1024-bit key would give 1024
        // here.
        assertEquals(2048, publicKey.getModulus().bitLength());
    }
}
