/*
 * Builds numbers for payments, refunds, transfers, refund and transfer batches, and merchant app
 * ids. Each is formed from a prefix, a two-digit environment code, date digits and a Redis
 * counter. Each generator builds a Redis key that contains the date, so the counter starts again
 * under each new key. The counter value is zero-padded to five digits. The environment code keeps
 * the counters and numbers of different environments apart.
 */
package cn.mirevo.pay.common.utils;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OutNumberUtils {

    @Resource
    private RedisUniqUtil redisUniqUtil;

    @Value("${spring.profiles.active}")
    private String profile;


    //第二部分，渠道位数
    private static final Integer CHANNEL_TYPE_LENGTH = 3;

    private static final Integer OUT_NUMBER_LENGTH = 5;

    private static final char PADDING_CHAR = '0';

    public static final String OUT_NUM_PREFIX = "zf";

    private static final String REFUND_REDIS_KEY_PREFIX = "tk";

    private static final String TRANS_REDIS_KEY_PREFIX = "zz";

    private static final String BATCH_REFUND_NUM_KEY_PREFIX = "pt";

    private static final String BATCH_TRANS_NUM_KEY_PREFIX = "pz";

    /**
     * 25小时（秒）
     */
    private static final Long EXPIRE_TIME = 25 * 60 * 60L;

    private static final int REFUND_SEQUENCE_LENGTH = 5;

    //第一部分，环境信息
    public String getEnvProfilePadding() {
        // Only an active profile exactly equal to "prod" yields "21"; any other value, including
        // an unset one, yields "00".
        if (StringUtils.equals(profile, "prod")) {
            return "21";
        }
        return "00";
    }

    /**
     * 生成支付订单号：前缀+环境+应用id+渠道类型+日期+序号
     *
     * @param appId       应用id
     * @param channelType 渠道类型
     * @return 支付订单号
     */
    public String generateOrderNumber(String appId, int channelType) {
        // Example: channel 7 becomes "007"; leftPad never truncates, so channel 1234 stays four
        // digits and makes the number longer.
        String channelTypeString = StringUtils.leftPad(String.valueOf(channelType), CHANNEL_TYPE_LENGTH, PADDING_CHAR);
        String redisKey = getEnvProfilePadding() + appId + channelTypeString + DateFormatUtils.format(new Date(), "yyMMdd");
        // 包含到日的；
        String outNumber = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), OUT_NUMBER_LENGTH, PADDING_CHAR);

        // With prod, appId "1001", channel 7 and counter 12, the result is "zf" + "21" + "1001" +
        // "007" + the yyMMdd date + "00012". A counter above 99999 simply adds digits.
        return OUT_NUM_PREFIX + redisKey + outNumber;
    }

    /**
     * @return 返回退款单号
     */
    public String generateRefundNumber(String appId, int channelType, String orderNum) {
        // Unlike the order key, the channel here is not padded, and "tk" appears only in the Redis
        // key, never in the returned number.
        String redisKey = getEnvProfilePadding() + refundRedisKey(appId, channelType);
        String number = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), REFUND_SEQUENCE_LENGTH, PADDING_CHAR);
        // The refund number is the given order number followed by the day and a five-digit
        // sequence shared by all refunds of that app and channel on that day.
        return orderNum + DateFormatUtils.format(new Date(), "yyMMdd") + number;
    }

    private String refundRedisKey(String appId, int channelType) {
        return REFUND_REDIS_KEY_PREFIX + appId + channelType + DateFormatUtils.format(new Date(), "yyMMdd");
    }

    /**
     * 生成转账订单号
     */
    public String generateTransNumber(String appId) {
        // Same layout as the order number without the channel part, and with "zz" as the prefix.
        String redisKey = getEnvProfilePadding() + appId + DateFormatUtils.format(new Date(), "yyMMdd");
        String outNumber = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), OUT_NUMBER_LENGTH, PADDING_CHAR);
        return TRANS_REDIS_KEY_PREFIX + redisKey + outNumber;
    }

    /**
     * 生成退款批次号
     */
    public String generateRefundBatchNum() {
        String redisKey = getEnvProfilePadding() + "refund" + DateFormatUtils.format(new Date(), "yyMMdd");
        String outNumber = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), OUT_NUMBER_LENGTH, PADDING_CHAR);
        // The batch number is "pt" + environment + "refund" + day + padded counter, so it also
        // serves as a readable record of the counter key.
        return BATCH_REFUND_NUM_KEY_PREFIX + redisKey + outNumber;
    }

    /**
     * 生成转账批次号
     */
    public String generateTransBatchNum() {
        String redisKey = getEnvProfilePadding() + "trans" + DateFormatUtils.format(new Date(), "yyMMdd");
        String outNumber = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), OUT_NUMBER_LENGTH, PADDING_CHAR);
        return BATCH_TRANS_NUM_KEY_PREFIX + redisKey + outNumber;
    }

    /**
     * 生成商户appId
     */
    public String generateAppId() {
        // The key carries only month and day, and the app id is the key itself plus the padded
        // counter, e.g. "00" + MMdd + "00003" outside production.
        String redisKey = getEnvProfilePadding() + DateFormatUtils.format(new Date(), "MMdd");
        String appId = StringUtils.leftPad(redisUniqUtil.getNextUniqNumber(redisKey).toString(), OUT_NUMBER_LENGTH, PADDING_CHAR);
        return redisKey + appId;
    }


}
