/*
 * Handles the provider-level callback endpoint under /provider. A GET answers the URL check by
 * verifying the signature and returning the decrypted echostr. A POST decrypts the pushed XML,
 * reads its InfoType and forwards a JSON QyapiCallbackDto to the configured Kafka topic. Both
 * requests first call getWXBizMsgCrypt, which loads the token and AES key stored for the
 * configured corpId field anew on every request.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 接收服务商级别的callback，解密后封装并发送到kafka
 */
@Slf4j
@RequestMapping("/provider")
@Controller
public class ProviderCallback {

    /**
     * Configured corp id. It selects the provider token row and is passed to WXBizMsgCrypt as the
     * receive id, unlike the local corpId in doPost, which comes from the request envelope.
     */
    @Value("${qyapi.corp.id}")
    private String corpId;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    @Autowired
    private QyapiProviderTokenMapper qyapiProviderTokenMapper;

    /**
     * Returned as the POST body whenever decryption and parsing succeed, whether or not the Kafka
     * send worked.
     */
    public static final String SUCCESS = "success";
    private static final String INFO_TYPE = "InfoType";

    @GetMapping
    @ResponseBody
    public String doGet(@RequestParam("msg_signature") String signature,
                        @RequestParam String timestamp,
                        @RequestParam String nonce,
                        @RequestParam String echostr)
            throws IOException, AesException {
        log.info("GET: msg_signature:{}, timestamp:{}, nonce:{}, echostr:{}", signature, timestamp, nonce, echostr);
        // Stays empty when no token row exists or verifyURL throws AesException, so the caller
        // then gets an empty body instead of the echo.
        String result = "";
        try {
            WXBizMsgCrypt wxBizMsgCrypt = getWXBizMsgCrypt();
            if (wxBizMsgCrypt != null){
                result = wxBizMsgCrypt.verifyURL(signature, timestamp, nonce, echostr);
            }
        }  catch (AesException e) {
            e.printStackTrace();
            log.error("非法请求，", e);
        }
        log.info("ECHO: {}", result);
        return result;
    }

    @PostMapping
    @ResponseBody
    public String doPost(@RequestParam("msg_signature") String signature,
                         @RequestParam String timestamp,
                         @RequestParam String nonce,
                         @RequestBody String postData)
            throws IOException, AesException {
        log.info("/corp_callback, msg_signature:{}, timestamp:{}, nonce:{}, data:{}",
                signature, timestamp, nonce, postData);
        // The outer envelope is parsed before decryption to read ToUserName and AgentId; this
        // local corpId shadows the field and is used only for the DTO and the Kafka key.
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();

        String xmlText = "";
        try {
            WXBizMsgCrypt wxBizMsgCrypt = getWXBizMsgCrypt();
            // With no token row, decryption is skipped and the empty xmlText goes on to parsing
            // unchanged.
            if (wxBizMsgCrypt != null){
                xmlText = wxBizMsgCrypt.decryptMsg(signature, timestamp, nonce, postData);
            }
        } catch (Exception e) {
            // Any exception during token lookup or decryption ends the request here with an error
            // text, and nothing reaches Kafka.
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }

        // 解析XML
        Map<String, String> xmlMap = null;
        try {
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        // 按照约定格式封装
        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.PROVIDER.name());
        dto.setCorpId(corpId);
        dto.setAgentId(agentId);
        // msgType is the InfoType node of the decrypted payload, while the whole decrypted XML
        // travels as data for consumers to parse further.
        dto.setMsgType(xmlMap.get(INFO_TYPE));
        dto.setData(xmlText);
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Keyed by the envelope's ToUserName, so messages for one corp share a partition. The
            // catch sees only exceptions thrown by the send call itself, since the returned future
            // is not awaited.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }

        return SUCCESS;
    }

    /**
     * 根据corpId查询服务商token并构造加解密对象，未找到时返回null
     */
    private WXBizMsgCrypt getWXBizMsgCrypt() throws AesException {
        // Builds a fresh crypt object per request from the stored token and AES key. Null tells
        // callers that no provider row is configured.
        QyapiProviderToken provider = qyapiProviderTokenMapper.getCryptToken(corpId);
        if (provider == null) {
            log.warn("No qyapi_provider_token found, corpId={}", corpId);
            return null;
        }
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(provider.getToken(), provider.getAesKey(), corpId);
        return crypt;
    }
}
