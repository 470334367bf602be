/*
 * Runtime-retained method annotation carrying two flags, needLog and needAlert, both true by
 * default, so a bare annotation asks for logging and alerting.
 */
package cn.mirevo.pay.business.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RpcThenChannelLogPointCut {

    /**
     * 是否需要写日志记录
     * @return boolean
     */
    boolean needLog() default true;

    /**
     * 是否需要告警预警
     * @return boolean
     */
    boolean needAlert() default true;
}
