/*
 * Static helpers for result objects. They can merge the error messages of several failed
 * BaseResults, build a one-message BaseResult, or create an empty response instance of the type an
 * intercepted method returns. The private constructor throws, so the class cannot be instantiated,
 * even by reflection.
 */
package cn.mirevo.pay.common.utils;

import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.common.dto.BaseResult;

import com.google.common.collect.Lists;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

public class BaseResultUtil {

    private BaseResultUtil(){
        throw new UnsupportedOperationException();
    }

    /**
     * 合并错误信息
     *
     * @param baseResult baseResult
     */
    public static String mergeErrorMsgList(BaseResult<?>... baseResult) {
        // A null or empty argument array leaves the result as this empty string.
        String errorMsg = "";
        if (ArrayUtils.isNotEmpty(baseResult)) {
            // Skips null results and successful ones, then flattens their non-empty message lists
            // and keeps only the non-blank messages. For example, failures with messages ["a"] and
            // ["", "b"] give "a b".
            errorMsg = Lists.newArrayList(baseResult)
                    .stream()
                    .filter(Objects::nonNull)
                    .filter((item) -> !item.isSuccess())
                    .map(item -> item.getErrorMsgList())
                    .filter(CollectionUtils::isNotEmpty)
                    .flatMap((item) -> item.stream())
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(" "));
        }
        return errorMsg;
    }

    public static BaseResult<Void> assembleBaseResult(boolean success, String errorMsg) {
        BaseResult<Void>  baseResult = new BaseResult<>();
        baseResult.setSuccess(success);
        // The list always holds exactly one entry, even when errorMsg is null or empty, so callers
        // see a single-element list.
        baseResult.setErrorMsgList(Lists.newArrayList(errorMsg));
        return baseResult;
    }
    
    public static BaseResponse buildBaseResponse(ProceedingJoinPoint pjp) throws InstantiationException, IllegalAccessException {
        Signature signature = pjp.getSignature();
        // Reflectively creates the intercepted method's return type. The join point must wrap a
        // method. The return type must be a BaseResponse with an accessible no-arg constructor, or
        // a cast or instantiation exception is thrown.
        return (BaseResponse) ((MethodSignature) signature).getMethod().getReturnType().newInstance();
    }
}
