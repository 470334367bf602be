/*
 * Generates six-digit verification codes for refund payouts and delivers them either as an
 * enterprise WeChat message through the remind service or as an SMS. Each delivered code is stored
 * in Redis for expireMinute minutes under a key built from the user id, which the user-id getter
 * and delete method read back. The mobile-based overloads build keys in the same namespace from
 * the mobile string instead.
 */
package cn.mirevo.pay.common.component;

import cn.mirevo.pay.common.utils.SmsUtil;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmRemindService;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 短信服务
 */
@Component
public class SmsService {

    private static final Logger log = LoggerFactory.getLogger(SmsService.class);

    @Autowired
    private StringRedisTemplate originStringRedisTemplate;
    @Autowired(required = false)
    private ScrmRemindService scrmRemindService;
    @Value("${aliyun.sms.verificationCode.templateCode.ad}")
    private String verifyCodeTemplateCode;
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Value("${aliyun.sms.scrm.signName}")
    private String signName;
    /**
     * Used both as the Redis TTL and in the message text, so the two always agree; the value is 10
     * minutes.
     */
    private Integer expireMinute = 10;

    /**
     * 发送短信验证码
     *
     * @param mobile        手机号
     * @param corpId        企业编号
     * @param userId        退款用户id
     * @param weworkUserId  企业微信用户id
     */
    public boolean sendSmsVerifyCode(String corpId, Long userId, String weworkUserId, String mobile) {
        log.info("sendSmsVerifyCode with mobile={}, corpId={}, userId={}, weworkUserId={}", mobile, corpId, userId, weworkUserId);
        Preconditions.checkArgument(Objects.nonNull(userId), "userId can not be null or empty");
        // userId is required, and the target needs either a mobile or a corpId together with a
        // weworkUserId.
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile) || (StringUtils.isNotBlank(weworkUserId) && StringUtils.isNotBlank(corpId)), "mobile和（weworkUserId、userId、corpId）不能同时为空");
        String verifyCode = getVerifyCode();

        log.info("sendSmsVerifyCode userId={}", userId);
        boolean result = false;
        try {
            // A weworkUserId takes precedence over a mobile; this branch counts as success once
            // sendMsg returns without throwing.
            if (StringUtils.isNotBlank(weworkUserId)) {
                String msg = String.format("您的退款打款验证码为：%s,请在%d分钟之内使用", verifyCode, expireMinute);
                scrmRemindService.sendMsg(corpId, weworkUserId, msg);
                result = true;
            } else {
                if (!StringUtils.isNotBlank(mobile)) {
                    String errorMsg = "用户既不是scrm企微用户也没有手机号";
                    if (log.isErrorEnabled()) {
                        log.error(errorMsg + ",用户ID:" + userId);
                    }
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorMsg);
                }
                // The result here is whatever SmsUtil.sendSms returns.
                result = sendBySms(mobile, verifyCode);
            }

            // The code is stored only after a successful send and is keyed by userId; it
            // overwrites any earlier code and resets the TTL.
            if (result) {
                originStringRedisTemplate.opsForValue().set(buildVerifyCodeRedisKey(userId), verifyCode, expireMinute,
                        TimeUnit.MINUTES);
            }

        } catch (BusinessException e) {
            // Business errors propagate, while any other exception is logged and not rethrown, and
            // the method then returns the current value of result.
            throw e;
        } catch (Exception e) {
            log.error("send msg with error", e);
        }
        return result;
    }

    private boolean sendBySms(String mobile, String verifyCode) {
        // The code is inserted unquoted as a JSON number; since its first digit is never 0, it has
        // no leading zero.
        String params = "{\"code\":" + verifyCode + "}";
        return SmsUtil.sendSms(mobile, signName, verifyCodeTemplateCode, params);
    }

    /**
     * Deletes the mobile-based key, while sendSmsVerifyCode stores under userId; both share the
     * same key prefix.
     */
    public void deleteVerifyCode(String mobile) {
        originStringRedisTemplate.delete(buildVerifyCodeRedisKey(mobile));
    }

    public void deleteVerifyCode(Long userId) {
        originStringRedisTemplate.delete(buildVerifyCodeRedisKey(userId));
    }

    private String buildVerifyCodeRedisKey(String mobile) {
        return redisKeyPrefix + "orderRefund_smsVerifyCode:" + mobile;
    }

    private String buildVerifyCodeRedisKey(Long userId) {
        return redisKeyPrefix + "orderRefund_smsVerifyCode:" + userId;
    }

    /**
     * Returns null when no code is stored under this key or the code has expired.
     */
    public String getVerifyCodeByKey(String mobile) {
        String key = buildVerifyCodeRedisKey(mobile);
        return originStringRedisTemplate.opsForValue().get(key);
    }

    public String getVerifyCodeByUserId(Long userId) {
        String key = buildVerifyCodeRedisKey(userId);
        return originStringRedisTemplate.opsForValue().get(key);
    }

    /**
     * digit[j] is simply j; SecureRandom makes the drawn digits unpredictable.
     */
    private static final int[] digit = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final Random random = new SecureRandom();

    /**
     * 生成6位随机数，首位不为0
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // nextInt(10) gives 0..9, and a leading 0 becomes 1, so codes span 100000..999999 and
            // a leading 1 is twice as likely as any other leading digit. For example, draws
            // 0,4,7,2,9,3 give 147293.
            int j = random.nextInt(10);
            if (i == 0 && j == 0) {
                //第一个不为0
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }
}
