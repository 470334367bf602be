/*
 * Contract for checking whether a client IP is allowed for an app and service.
 */
package cn.mirevo.pay.business.service;

public interface IpWhiteService {
    boolean validateIpWhite(String clientIp,String appId,String service);
}
