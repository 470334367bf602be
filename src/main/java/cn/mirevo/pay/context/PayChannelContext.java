/*
 * Builds in-memory lookup tables of payment, notification, transfer and authorization channel
 * beans and hands them out by key. When Spring supplies the application context, each init method
 * asks it for every bean of one interface and files the bean under a key the bean itself reports:
 * an integer type value for payment and transfer channels, a channel code string for notification
 * and authorization. The tables are filled at that callback and only read afterwards. Only
 * getChannel fails on a missing key; the other getters return null.
 */
package cn.mirevo.pay.context;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.channel.PayChannel;
import cn.mirevo.pay.channel.PayChannelAuthorize;
import cn.mirevo.pay.channel.PayChannelNotification;
import cn.mirevo.pay.channel.PayTransChannel;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * 支付实例上下文
 */
@Service("payChannelContext")
public class PayChannelContext implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * One payment channel can be stored under several keys, one per type it reports.
     */
    private Map<Integer, PayChannel> payChannelMap = new ConcurrentHashMap<>();

    private Map<Integer, PayTransChannel> payTransChannelMap = new ConcurrentHashMap<>();

    private Map<String, PayChannelNotification> payChannelNotificationMap = new ConcurrentHashMap<>();

    private Map<String, PayChannelAuthorize> payChannelAuthorizeMap = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("alipayTransChannel")
    private PayTransChannel payTransChannel;


    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // Stored first because each init method reads this field to look up beans.
        this.applicationContext = applicationContext;

        initPayChannels();

        initPayChannelNotification();

        initPayTransChannel();

        initPayChannelAuth();
    }


    private void initPayChannels() {
        Map<String, PayChannel> idPayChannelMap = applicationContext.getBeansOfType(PayChannel.class);

        idPayChannelMap.values().forEach(payChannel -> {
            List<PayChannelType> channelTypeList = payChannel.getChannelType();
            // If two beans report the same type value, the one visited later replaces the earlier;
            // for example, a channel reporting types 1 and 2 is reachable by both keys.
            channelTypeList.forEach(payChannelType -> payChannelMap.put(
                    payChannelType.getValue(), payChannel));
        });
    }

    private void initPayChannelNotification() {
        Map<String, PayChannelNotification> idPayChannelNotification =
                applicationContext.getBeansOfType(PayChannelNotification.class);

        idPayChannelNotification.values().forEach(payChannelNotification -> {
            // ConcurrentHashMap rejects null keys, so a null code value here would abort startup
            // with a NullPointerException.
            String channelCode = payChannelNotification.getChannelCode().getValue();
            payChannelNotificationMap.put(channelCode, payChannelNotification);
        });
    }

    private void initPayTransChannel() {
        Map<String, PayTransChannel> idPayTransChannel = applicationContext.getBeansOfType(PayTransChannel.class);
        idPayTransChannel.values().forEach(payTransChannel -> {
            payTransChannelMap.put(payTransChannel.getTransChannelType().getValue(), payTransChannel);
        });
    }

    private void initPayChannelAuth() {
        Map<String, PayChannelAuthorize> id2ChannelAuthorize =
                applicationContext.getBeansOfType(PayChannelAuthorize.class);

        id2ChannelAuthorize.values().forEach(payChannelAuthorize -> {
            payChannelAuthorizeMap.put(payChannelAuthorize.getChannelCode().getValue(), payChannelAuthorize);
        });
    }

    public PayChannel getChannel(Integer channelType) {
        PayChannel payChannel = payChannelMap.get(channelType);

        // An unknown type makes checkNotNull throw NullPointerException whose message includes the
        // requested type, instead of returning null.
        Preconditions.checkNotNull(payChannel, new StringBuilder("channelType=").append(channelType)
                .append(",支付实例并不存在").toString());

        return payChannel;
    }

    /**
     * 获取支付渠道通知
     * @param channelCode 渠道code
     * @return 支付通知实例
     */
    public PayChannelNotification getChannelNotification(String channelCode) {
        // Returns null for an unregistered code, so callers must check the result.
        return payChannelNotificationMap.get(channelCode);
    }

    /**
     * Returns the bean injected under the alipayTransChannel qualifier whatever bankName is
     * passed.
     */
    public PayTransChannel getBestTransChannel(String bankName) {
        return payTransChannel;
    }

    /**
     * 获取支付转账渠道
     * @param transChannelType 转账渠道类型 {@link PayTransChannelType}
     * @return 转账实例
     */
    public PayTransChannel getPayTransChannel(Integer transChannelType) {
        // Returns null when no transfer bean reported this type value.
        return payTransChannelMap.get(transChannelType);
    }

    public PayChannelAuthorize getPayChannelAuth(String channelCode) {
        return payChannelAuthorizeMap.get(channelCode);
    }
}
