/*
 * Declares the domain contract for WeChat Pay calls; it holds only DomainInfo, a mutable pair of a
 * host or full base address and a primary flag.
 */
package cn.mirevo.pay.channel.wechat.sdk;

/**
 * 微信支付接口的域名
 */
public interface IWXPayDomain {

    class DomainInfo {

        /**
         * 域名,或带协议的地址(如 http://127.0.0.1:18091)
         */
        public String domain;

        /**
         * Marks this entry as the primary domain; WXPay.post reads only the domain field.
         */
        public boolean primaryDomain;

        public DomainInfo(String domain, boolean primaryDomain) {
            this.domain = domain;
            this.primaryDomain = primaryDomain;
        }

        @Override
        public String toString() {
            return "DomainInfo{domain='" + domain + "', primaryDomain=" + primaryDomain + "}";
        }
    }
}
