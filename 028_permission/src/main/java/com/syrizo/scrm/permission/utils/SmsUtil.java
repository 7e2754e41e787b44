/*
 * Sends SMS messages through the Aliyun SMS API using connection settings from Spring
 * configuration. Spring injects the settings into instance fields, and init copies them into
 * static fields so the static sendSms can reach them without a bean reference. sendSms therefore
 * relies on the component having been initialised first; before that, the static settings are
 * still null. Each send builds a fresh client, submits one request and reduces the outcome to a
 * Boolean.
 */
package com.syrizo.scrm.permission.utils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SmsUtil {
    private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);


    @Value("${aliyun.sms.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.sms.accessKeySecret}")
    private String accessKeySecret;
    /**
     * Falls back to the public Dysmsapi host when no endpoint is configured; the protocol below
     * likewise defaults to https.
     */
    @Value("${aliyun.sms.endpoint:dysmsapi.aliyuncs.com}")
    private String endpoint;
    @Value("${aliyun.sms.protocol:https}")
    private String protocol;

    /**
     * Static copies filled by init, read by createClient.
     */
    private static String ACCESS_KEY_ID;
    private static String ACCESS_KEY_SECRET;
    private static String ENDPOINT;
    private static String PROTOCOL;

    @PostConstruct
    public void init() {
        ACCESS_KEY_ID = accessKeyId;
        ACCESS_KEY_SECRET = accessKeySecret;
        ENDPOINT = endpoint;
        PROTOCOL = protocol;
    }


    /**
     * Builds a new client from the static settings on every call, so a changed setting takes
     * effect only after init runs again.
     */
    private static com.aliyun.dysmsapi20170525.Client createClient() throws Exception {
        com.aliyun.teaopenapi.models.Config config = new com.aliyun.teaopenapi.models.Config()
                // 您的AccessKey ID
                .setAccessKeyId(ACCESS_KEY_ID)
                // 您的AccessKey Secret
                .setAccessKeySecret(ACCESS_KEY_SECRET)
                .setEndpoint(ENDPOINT)
                .setProtocol(PROTOCOL);
        return new com.aliyun.dysmsapi20170525.Client(config);
    }

    /**
     * Returns true only when the response code is "OK"; any other code or any exception gives
     * false.
     */
    public static Boolean sendSms(String phoneNumber,String signName, String templateCode, String param) {
        log.info("sendSms,phoneNumber:{},signName:{},templateCode:{},param:{}",phoneNumber,signName,templateCode,param);
        try {
            com.aliyun.dysmsapi20170525.Client client =  createClient();
            com.aliyun.dysmsapi20170525.models.SendSmsRequest sendReq = new com.aliyun.dysmsapi20170525.models.SendSmsRequest()
                    .setPhoneNumbers(phoneNumber)
                    .setSignName(signName)                   //1.必须 已通过申请的签名
                    .setTemplateCode(templateCode)               //2.必须 已通过申请的模板
                    .setTemplateParam(param);                          /*/3.可选 模板中的变量替换JSON串;如模板内容为"亲爱的${name},您的验证码为${code}"时，
                                                                        此处的值为{"name":"Tom", "code":"123","address":"北京"}*/
            com.aliyun.dysmsapi20170525.models.SendSmsResponse response = client.sendSms(sendReq);
            log.info("phoneNumber:{},response:{}",phoneNumber,response);
            // Calling equals on the literal avoids a NullPointerException when the response
            // carries no code.
            if ("OK".equals(response.body.code)) {
                return true;
            }
            return false;
        }catch (Exception ex){
            log.error("发送短信发生异常:", ex);
            return false;
        }
    }
}
