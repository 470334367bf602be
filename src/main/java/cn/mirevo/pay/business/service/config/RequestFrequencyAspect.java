/*
 * Rate-limits every method annotated with FrequencyPointCut per app and type, using a Redisson
 * RRateLimiter shared across instances through Redis. The advice resolves the app id from the
 * first argument's corpId, ensures the limiter is configured, and takes one permit without
 * waiting. A refused permit or any exception returns a failed BaseResponse instead of calling the
 * method. Order(0) places this advice outside RequestAuthorizationAspect. The bean is not created
 * when the active profile is rd.
 */
package cn.mirevo.pay.business.service.config;

import cn.mirevo.pay.business.dto.request.BaseRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.service.annotation.FrequencyPointCut;
import cn.mirevo.pay.common.utils.BaseResultUtil;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.error.ServiceErrorCode;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Aspect
@Order(0)
@ConditionalOnExpression("!'${spring.profiles.active}'.equals('rd')")
public class RequestFrequencyAspect extends RequestBaseAspect {

    private static final Logger log = LoggerFactory.getLogger(RequestFrequencyAspect.class);

    /**
     * Values for FrequencyPointCut.type; TRADE matches the annotation's default.
     */
    public static final String TRADE = "TRADE";
    public static final String TRANS = "TRANS";

    @Autowired
    private PayAppMapper appMapper;

    @Autowired
    private PayCorpAppMapper payCorpAppMapper;

    @Autowired
    private RedissonClient redissonClient;

    @Around("@annotation(frequencyPointCut)")
    public Object payTransServiceAdvice(ProceedingJoinPoint joinPoint, FrequencyPointCut frequencyPointCut) throws Throwable {
        try {
            readyValidateFrequency(joinPoint, frequencyPointCut.type());
        }catch (Exception ex) {
            // Catches every Exception, so a corpId lookup or Redis failure is reported as
            // ILLEGAL_REQUEST_FREQUENCY just like an exceeded limit.
            log.error("payTransServiceAdvice error:{}", ExceptionUtils.getMessage(ex));
            return failValidateFrequency(joinPoint, frequencyPointCut.type());
        }
        return joinPoint.proceed();
    }

    private void readyValidateFrequency(ProceedingJoinPoint joinPoint, String type) {
        Object[] args = joinPoint.getArgs();
        Preconditions.checkArgument(ArrayUtils.isNotEmpty(args), "请求参数为空");
        Preconditions.checkArgument(args[0] instanceof BaseRequest, "请求参数未继承BaseRequest类");
        BaseRequest baseRequest = (BaseRequest) args[0];
        String appId = payCorpAppMapper.queryAppIdByCorpId(baseRequest.getCorpId());
        // The limit is fixed at 500 permits per 1 second for every app and type.
        String frequencyStr = "500";
        if (StringUtils.isNotBlank(frequencyStr)) {
            Long frequency = Long.valueOf(frequencyStr.trim());
            long rateInterval = 1L;
            RateIntervalUnit rateIntervalUnit = RateIntervalUnit.SECONDS;
            // Rate, interval and unit are part of the key, so a changed limit uses a new limiter
            // instead of the already configured one. For example, type TRADE and appId A1 give
            // PAY_APP_ID_TRADE-A1-500-1-SECONDS. An unmapped corpId puts null in place of the app
            // id, so all such requests share one limiter.
            final RRateLimiter rateLimiter = redissonClient
                    .getRateLimiter("PAY_APP_ID_"+ type + "-" + appId + "-" + frequency + "-" + rateInterval + "-" +rateIntervalUnit.name());
            // trySetRate only configures a limiter that has no rate yet and returns false when one
            // exists, so repeat calls keep the first settings.
            boolean trySetRateFlag = rateLimiter.trySetRate(RateType.OVERALL, frequency, rateInterval, rateIntervalUnit);
            log.info("appId:{},type:{},frequency:{},trySetRateFlag:{}", appId, type, frequency, trySetRateFlag);
            // tryAcquire takes one permit without blocking; false makes checkState throw, which
            // the advice turns into the failure response.
            Preconditions.checkState(rateLimiter.tryAcquire(), "调用频次超频:appId:%s,type:%s,frequency:%s", appId, type, frequency);
        }
    }

    private BaseResponse failValidateFrequency(ProceedingJoinPoint joinPoint, String type) throws Throwable {
        BaseResponse baseResponse = BaseResultUtil.buildBaseResponse(joinPoint);
        baseResponse.setSuccess(false);
        baseResponse.setCode(ServiceErrorCode.ILLEGAL_REQUEST_FREQUENCY.getCode());
        baseResponse.setMsg(ServiceErrorCode.ILLEGAL_REQUEST_FREQUENCY.getMsg());
        if (joinPoint.getArgs() != null && joinPoint.getArgs().length>0) {

        }
        return baseResponse;
    }
}
