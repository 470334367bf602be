/*
 * Empty abstract base shared by the request aspects; it adds no members.
 */
package cn.mirevo.pay.business.service.config;

public abstract class RequestBaseAspect {


}
