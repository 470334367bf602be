package cn.mirevo.pay.common.utils;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends SMS through the Aliyun Dysms API, using credentials and endpoint settings from
 * configuration.
 */
@Component
public class SmsUtil {

    private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);

    @Value("${aliyun.sms.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.sms.accessKeySecret}")
    private String accessKeySecret;
    /** 短信接口地址, 默认阿里云*/
    @Value("${aliyun.sms.endpoint:dysmsapi.aliyuncs.com}")
    private String endpoint;
    /** 短信接口协议, 默认https*/
    @Value("${aliyun.sms.protocol:https}")
    private String protocol;

    /**
     * These are static copies of the injected fields so that the static sendSms can read them.
     * They stay null until init runs.
     */
    private static String ACCESS_KEY_ID;
    private static String ACCESS_KEY_SECRET;
    private static String ENDPOINT;
    private static String PROTOCOL;


    /**
     * Must complete before any sendSms call. Otherwise the client is built with null credentials
     * and endpoint.
     */
    @PostConstruct
    public void init() {

        ACCESS_KEY_ID = accessKeyId;
        ACCESS_KEY_SECRET = accessKeySecret;
        ENDPOINT = endpoint;
        PROTOCOL = protocol;

    }

    /**
     * 使用AK&SK初始化账号Client
     */
    private static Client createClient() throws Exception {
        Config config = new Config()
                // 您的AccessKey ID
                .setAccessKeyId(ACCESS_KEY_ID)
                // 您的AccessKey Secret
                .setAccessKeySecret(ACCESS_KEY_SECRET)
                .setEndpoint(ENDPOINT)
                .setProtocol(PROTOCOL);
        // A new client is created for every message. Nothing is cached between sends.
        return new Client(config);
    }


    /**
     * Returns true only when the response code is "OK". Any other code, and any exception, gives
     * false, so this method never throws. The phone number and parameters are logged.
     */
    public static Boolean sendSms(String phoneNumber, String signName, String templateCode, String param) {
        log.info("sendSms,phoneNumber:{},signName:{},templateCode:{},param:{}", phoneNumber, signName, templateCode, param);
        try {
            Client client = SmsUtil.createClient();
            SendSmsRequest sendReq = new SendSmsRequest()
                    .setPhoneNumbers(phoneNumber)
                    .setSignName(signName)
                    .setTemplateCode(templateCode)
                    .setTemplateParam(param);
            SendSmsResponse response = client.sendSms(sendReq);
            log.info("phoneNumber:{},response:{}", phoneNumber, response);
            // If the response body is missing, the exception it causes is caught below and the
            // method returns false.
            if ("OK".equals(response.body.code)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("发送短信发生异常:", e);
        }
        return false;
    }

}
