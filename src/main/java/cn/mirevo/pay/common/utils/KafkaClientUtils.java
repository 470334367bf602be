/*
 * Prototype-scoped Kafka helper. Each injection point gets its own instance with its own
 * KafkaTemplate, built over the injected template's producer factory. Every send result passes
 * through a fixed wrapper listener, which forwards it to an optional per-instance listener set
 * later through setProducerListener. Failures are also logged. Consumers come from the injected
 * ConsumerFactory, either with default settings or with a given group id and client-id suffix.
 */
package cn.mirevo.pay.common.utils;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * @desc kafka发送消息的
 */
@Scope("prototype")
@Component
public class KafkaClientUtils {

    private static final Logger log = LoggerFactory.getLogger(KafkaClientUtils.class);

    /**
     * Private to this instance, so the listener set below does not affect the shared template that
     * was injected.
     */
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Stays null until setProducerListener is called. Until then, the wrapper only logs errors.
     */
    private ProducerListener<String, String> producerListener;

    /**
     * Injected after the constructor runs, so buildConsumer is usable only once Spring has
     * finished wiring the bean.
     */
    @Autowired
    private ConsumerFactory<String,String> consumerFactory;

    @Autowired
    public KafkaClientUtils(KafkaTemplate<String, String> kafkaTemplate) {
        // 每个实例一个template(共用producer),各自的listener不被后建的实例覆盖
        this.kafkaTemplate = new KafkaTemplate<>(kafkaTemplate.getProducerFactory());
        // The wrapper reads producerListener at callback time, so a listener set after
        // construction still takes effect for later sends.
        this.kafkaTemplate.setProducerListener(new ProducerListener<String, String>() {
            @Override
            public void onSuccess(String topic, Integer partition, String key, String value,
                                  RecordMetadata recordMetadata) {
                if (null != producerListener) {
                    producerListener.onSuccess(topic, partition, key, value, recordMetadata);
                }
            }

            @Override
            public void onError(String topic, Integer partition, String key, String value,
                                Exception exception) {
                if (null != producerListener) {
                    producerListener.onError(topic, partition, key, value, exception);
                }
                // Logs after delegating, so every failed send is logged whether or not a custom
                // listener exists.
                log.error(
                        "Kafka send message on error topic: {}, partition: {}, key: {}, exception: {}",
                        topic, partition, key, exception);
            }

            // Returning true makes the template call onSuccess for each successful send, so the
            // custom listener receives success events as well.
            public boolean isInterestedInSuccess() {
                return true;
            }
        });
    }

    /**
     * Rejects null. Once a listener is set it cannot be cleared, only replaced.
     */
    public void setProducerListener(ProducerListener<String, String> producerListener) {
        if (null == producerListener) {
            throw new IllegalArgumentException("ProducerListener must not be null");
        }
        this.producerListener = producerListener;
    }

    /**
     * 发送消息
     */
    public ListenableFuture<SendResult<String, String>> sendMessage(String topic, String key, String data) {
        // Only exceptions thrown synchronously by send are caught, logged and rethrown unchanged.
        // Failures reported asynchronously reach onError and the returned future instead.
        try {
            return kafkaTemplate.send(topic, key, data);
        } catch (Exception e) {
            log.error("sendMessage exception, e:{}, topic:{}  ", e, topic);
            throw e;
        }

    }


    /**
     * 构建消费者
     */
    public Consumer<String,String> buildConsumer() {
        // Each call creates a new consumer, which the caller owns and must close.
        return consumerFactory.createConsumer();
    }


    /**
     * 构建消费者
     */
    public Consumer<String,String> buildConsumer(String groupId,String clientIdSuffix){
        // Creates a consumer in the given group, with the suffix appended to the client id so that
        // several consumers can be told apart.
        return consumerFactory.createConsumer(groupId,clientIdSuffix);
    }

}
