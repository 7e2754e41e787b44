/*
 * Sends text messages through the Aliyun SMS API from a static method. Spring injects the access
 * key, secret, endpoint and protocol into instance fields, and init copies them into static fields
 * once the bean is built. sendSms therefore works only after this bean has been initialized.
 */
package com.syrizo.scrm.call.utils;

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
 * 短信发送工具类
 */

@Component
public class CallSmsUtil {
    private static final Logger log = LoggerFactory.getLogger(CallSmsUtil.class);

    @Value("${aliyun.sms.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.sms.accessKeySecret}")
    private String accessKeySecret;
    @Value("${aliyun.sms.endpoint:dysmsapi.aliyuncs.com}")
    private String endpoint;
    @Value("${aliyun.sms.protocol:https}")
    private String protocol;

    /**
     * Static mirrors of the injected settings; they stay null until init runs.
     */
    private static String accessKeyIdStatic;


    private static String accessKeySecretStatic;

    private static String endpointStatic;

    private static String protocolStatic;

    @PostConstruct
    public void init() {
        accessKeyIdStatic = accessKeyId;
        accessKeySecretStatic = accessKeySecret;
        endpointStatic = endpoint;
        protocolStatic = protocol;
    }

    /**
     * 调用阿里云发送短信
     */
    public static Boolean sendSms(String phoneNumber, String signName, String templateCode, String param) {
        log.info("sendSms,phoneNumber:{},signName:{},templateCode:{},param:{}", phoneNumber, signName, templateCode,
                param);
        // Builds a new client from the static settings on every call. The result is true only when
        // the response body code equals "OK". Any exception, including a failure to build the
        // client, is logged and becomes false instead of propagating.
        try {
            Config config = new Config();
            config.accessKeyId = accessKeyIdStatic;
            config.accessKeySecret = accessKeySecretStatic;
            config.endpoint = endpointStatic;
            config.protocol = protocolStatic;
            Client client = new Client(config);
            SendSmsRequest sendReq = new SendSmsRequest().setPhoneNumbers(phoneNumber).setSignName(signName)
                    .setTemplateCode(templateCode).setTemplateParam(param);
            SendSmsResponse response = client.sendSms(sendReq);
            log.info("phoneNumber:{},response:{}", phoneNumber, response);
            return "OK".equals(response.body.getCode());
        } catch (Exception ex) {
            log.error("发送短信发生异常:", ex);
        }
        return false;
    }

}
