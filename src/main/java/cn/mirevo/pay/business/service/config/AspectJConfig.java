/*
 * Enables AspectJ-style proxying so @Aspect beans such as the request aspects are applied to
 * annotated methods.
 */
package cn.mirevo.pay.business.service.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
// exposeProxy 用于暴露代理以便对目标方法的访问
@EnableAspectJAutoProxy(exposeProxy = true)
public class AspectJConfig {

}
