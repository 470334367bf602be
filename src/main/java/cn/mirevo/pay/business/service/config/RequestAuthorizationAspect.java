/*
 * Checks every call to a method annotated with AuthorizationPointCut before letting it run. The
 * first argument must be a BaseRequest, and its corpId must map to an existing, undeleted, enabled
 * PayApp. The caller must prove itself by an RSA signature or, when no sign is sent, by the shared
 * secret. A failed check returns a failed BaseResponse instead of calling the method. With
 * Order(1) this advice runs inside RequestFrequencyAspect's Order(0) advice, so rate limiting
 * comes first.
 */
package cn.mirevo.pay.business.service.config;

import cn.mirevo.pay.business.dto.request.BaseRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.service.impl.PayInnerCertServiceImpl;
import cn.mirevo.pay.common.enums.PayAppType;
import cn.mirevo.pay.common.utils.BaseResultUtil;
import cn.mirevo.pay.common.utils.DigitalSignatureUtil;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.error.ServiceErrorCode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

// 或@ControllerAdvice做全局类型的AOP
@Component
@Aspect
@Order(1)
public class RequestAuthorizationAspect extends RequestBaseAspect {

    private static final Logger log = LoggerFactory.getLogger(RequestAuthorizationAspect.class);

    // 日志中不输出业务线密钥
    private static final PropertyFilter SECRET_FILTER = (object, name, value) -> !"secret".equals(name);

    @Autowired
    private PayAppMapper payAppMapper;

    @Autowired
    private PayCorpAppMapper payCorpAppMapper;

    @Autowired
    private PayInnerCertServiceImpl certService;

    @Around("@annotation(cn.mirevo.pay.business.service.annotation.AuthorizationPointCut)")
    public Object payServiceAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            Object[] args = joinPoint.getArgs();
            // The advised method must take a BaseRequest as its first parameter; otherwise the
            // call is rejected with SIGN_FAILED without running.
            Preconditions.checkArgument(ArrayUtils.isNotEmpty(args), "请求参数为空");
            Preconditions.checkArgument(args[0] instanceof BaseRequest, "请求参数未继承BaseRequest类");
            BaseRequest baseRequest = (BaseRequest) args[0];
            // Logged before validation so rejected requests also appear in the log.
            log.info("receive request:{}", JSON.toJSONString(baseRequest, SECRET_FILTER));
            // 执行验签
            validate(baseRequest);
        }catch (RuntimeException ex) {
            // Preconditions failures are IllegalArgumentException or IllegalStateException, both
            // runtime exceptions, so every failed check in validate, including a missing app or
            // wrong secret, lands here and reports SIGN_FAILED.
            log.error("业务线验签失败，{}", ex.getMessage());
            BaseResponse baseResponse = BaseResultUtil.buildBaseResponse(joinPoint);
            baseResponse.setSuccess(false);
            baseResponse.setCode(ServiceErrorCode.SIGN_FAILED.getCode());
            baseResponse.setMsg(ServiceErrorCode.SIGN_FAILED.getMsg());
            return baseResponse;
        } catch (Exception ex) {
            // Only non-runtime exceptions reach this branch.
            log.error("业务线校验失败，{}", ex.getMessage());
            BaseResponse baseResponse = BaseResultUtil.buildBaseResponse(joinPoint);
            baseResponse.setSuccess(false);
            baseResponse.setCode(ServiceErrorCode.INVALID_APP_ID_SECRET.getCode());
            baseResponse.setMsg(ServiceErrorCode.INVALID_APP_ID_SECRET.getMsg());
            return baseResponse;
        }
        // Exceptions thrown by the target method itself propagate unchanged, since proceed sits
        // outside the try.
        return joinPoint.proceed();
    }

    /**
     * 鉴权校验：签名和密钥至少需要一个，如果传入签名为空且密钥不为空
     * 则采用密钥的方式进行校验
     *
     * 不建议使用密钥方式验签，容易泄露，使用证书的方式更安全
     *
     * @param baseRequest
     */
    private void validate(BaseRequest baseRequest) {

        // The app id is looked up from the request's corpId; a corpId with no mapping gives a
        // blank appId, rejected just below.
        String appId = payCorpAppMapper.queryAppIdByCorpId(baseRequest.getCorpId());
        String secret = baseRequest.getSecret();
        String sign = baseRequest.getSign();
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "业务线id为空");
        // 密钥和签名至少有一个
        Preconditions.checkArgument(!StringUtils.isAllBlank(sign, secret), "密钥和签名不能同时为空");

        PayApp payApp = payAppMapper.queryByAppId(appId);

        // The null test comes first in the same expression, so a missing app fails here instead of
        // throwing on getIsDeleted.
        Preconditions.checkArgument(payApp != null && payApp.getIsDeleted() == 0L, appId + "对应的业务线不存在");
        Preconditions.checkArgument(payApp.getEnable(), appId + "对应的业务线已禁用");
        // 验证
        // 如果带有签名，那优先采用签名方式验签
        if (StringUtils.isNotBlank(sign)) {
            // Sign is cleared so the request is logged and verified without its own signature,
            // then restored once verification succeeds.
            baseRequest.setSign(null);
            log.info("request is {}, sign is {}", JSON.toJSONString(baseRequest, SECRET_FILTER), sign);
            // APPID对应的RSA公钥
            String publicKey;
            // INNER apps are verified against the public key from the inner cert service; all
            // other types use the key stored on the PayApp.
            if (Objects.equals(payApp.getType(), PayAppType.INNER.getType())) {
                publicKey = certService.getPublicKey();
            } else {
                publicKey = payApp.getPublicKey();
            }
            if (!DigitalSignatureUtil.verifyFromSha1WithRSA(baseRequest, sign, publicKey)) {
                throw new RuntimeException(String.format("验签失败, appId:%s", appId));
            }
            baseRequest.setSign(sign);
        } else {
            // Reached only when sign is blank, so the earlier all-blank check guarantees the
            // supplied secret is not blank.
            Preconditions.checkState(secretMatches(payApp.getSecret(), secret), "业务线秘钥错误");
        }
    }

    /**
     * Two nulls match and one null does not; for example, a null stored secret against a supplied
     * "abc" returns false. Other values are compared as UTF-8 bytes with MessageDigest.isEqual.
     */
    private static boolean secretMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return expected == actual;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }
}
