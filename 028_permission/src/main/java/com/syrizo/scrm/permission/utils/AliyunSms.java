/*
 * Sends one templated SMS through the Aliyun short-message API and reports whether the service
 * accepted it. Credentials come from injected properties, and each call builds its own client from
 * them. Any failure is logged and reported as false.
 */
package com.syrizo.scrm.permission.utils;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class AliyunSms {

    private static final Logger log = LoggerFactory.getLogger(AliyunSms.class);

    /**
     * Filled by Spring only when the instance is a Spring-managed bean; otherwise both credentials
     * stay null.
     */
    @Value("${aliyun.sms.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.sms.accessKeySecret}")
    private String accessKeySecret;

    public boolean sendSms(String phoneNumber, String signName, String templateCode, String param) {

        log.info("sendSms,phoneNumber:{},signName:{},templateCode:{},param:{}",
                phoneNumber, signName, templateCode, param);
        try {

            Config config = new com.aliyun.teaopenapi.models.Config()
                    // 您的 AccessKey ID
                    .setAccessKeyId(accessKeyId)
                    // 您的 AccessKey Secret
                    .setAccessKeySecret(accessKeySecret);

            // A fresh client is built on every send, so the current credential fields are read at
            // call time.
            Client client = new com.aliyun.dysmsapi20170525.Client(config);
            SendSmsRequest sendReq = new SendSmsRequest()
                    .setPhoneNumbers(phoneNumber)
                    .setSignName(signName)
                    .setTemplateCode(templateCode)
                    .setTemplateParam(param);

            SendSmsResponse response = client.sendSms(sendReq);
            log.info("phoneNumber:{},response:{}",phoneNumber,response);
            // Only the exact code "OK" counts as success, and putting the literal first gives
            // false rather than an exception when the code is null.
            return "OK".equals(response.body.code);
        } catch (Exception e) {
            // Errors from building the client or sending are caught here, so callers see false
            // instead of an exception.
            log.error("发送短信发生异常:",e);
            return false;
        }
    }
}
