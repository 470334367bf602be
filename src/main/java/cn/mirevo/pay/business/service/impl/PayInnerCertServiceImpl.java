/*
 * Holds the platform's RSA public key, injected from the pay.inner.publicKey property, and returns
 * it unchanged from getPublicKey.
 */
package cn.mirevo.pay.business.service.impl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 支付平台自己的证书:内部业务线用平台的私钥签名请求
 */
@Service
public class PayInnerCertServiceImpl {

    @Value("${pay.inner.publicKey}")
    private String publicKey;

    /**
     * 平台的RSA公钥(Base64编码的X.509)
     */
    public String getPublicKey() {
        return publicKey;
    }
}
