/*
 * Receives encrypted callbacks on /dfk, optionally followed by an {id} segment, using the token
 * and AES key of a QyapiSuiteToken row. GET verifies the callback URL with the configured corp id
 * as receive id and the path id, or the configured suite id when absent, as lookup key. POST
 * decrypts the body, flattens the XML into a map, and dispatch chooses msgType and corp id from
 * InfoType, Event or MsgType, in that order. The CUSTOMIZED_APP dto is published as JSON to Kafka,
 * keyed by corp id when dispatch found one and unkeyed otherwise.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import cn.mirevo.wework.sdk.callback.agent.BaseAgentMsg;
import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ChangeAuth;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiSuiteTokenMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * @desc 自建应用
 */
@RequestMapping({"/dfk", "/dfk/{id}"})
@Controller
public class CustomizedAppCallback {

    private static final Logger log = LoggerFactory.getLogger(CustomizedAppCallback.class);

    // Receive id for URL verification only; doPost declares a local of the same name that hides
    // this field.
    @Value("${qyapi.corp.id}")
    private String corpId;

    // Fallback lookup key for doGet when the request path is plain /dfk.
    @Value("${qyapi.suite.id}")
    private String suiteId;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    @Autowired
    private QyapiSuiteTokenMapper qyapiSuiteTokenMapper;

    private static final String SUCCESS = "success";
    private static final String INFO_TYPE = "InfoType";
    private static final String MSG_TYPE = "MsgType";
    private static final String CHANGE_TYPE = "ChangeType";
    private static final String EVENT_TYPE = "Event";

    @GetMapping
    @ResponseBody
    public String doGet(@PathVariable(required = false) String id,
                        @RequestParam("msg_signature") String signature,
                        @RequestParam String timestamp,
                        @RequestParam String nonce,
                        @RequestParam String echostr
    ) {
        log.info("GET:/dkf, id:{}, msg_signature:{}, timestamp:{}, nonce:{}, echostr:{}", id, signature, timestamp, nonce, echostr);
        if (StringUtils.isBlank(id)) {
            // Example: GET /dfk has no id, so the token row is looked up by the configured suite
            // id; GET /dfk/abc looks up abc.
            id = suiteId;
        }

        String result = "";
        try {
            WXBizMsgCrypt crypt = getWXBizMsgCrypt(corpId, id);
            if (crypt == null) {
                return "error(Suite not found.)";
            }
            // verifyURL checks the signature and returns the decrypted echostr; on AesException
            // the empty initial result is echoed back.
            result = crypt.verifyURL(signature, timestamp, nonce, echostr);
        } catch (AesException e) {
            e.printStackTrace();
            log.error("非法请求", e);
        }
        log.info("ECHO: {}", result);

        return result;

    }

    @PostMapping
    @ResponseBody
    public String doPost(@PathVariable(required = false) String id,
                         @RequestParam("msg_signature") String signature,
                         @RequestParam String timestamp,
                         @RequestParam String nonce,
                         @RequestBody String postData) throws IOException {

        log.info("POST:/dkf, dfkId:{}, msg_signature:{}, timestamp:{}, nonce:{}, data:{}", id, signature, timestamp, nonce, postData);
        // The unencrypted envelope supplies ToUserName and AgentId; this runs before the try
        // block, so its failures are not mapped to an error text.
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();

        String xmlText = "";
        try {
            // The envelope's ToUserName serves both as the lookup key for the token row and as the
            // receive id given to WXBizMsgCrypt.
            WXBizMsgCrypt crypt = getWXBizMsgCrypt(corpId, corpId);
            if (crypt == null) {
                return "error(Suite not found.)";
            }
            xmlText = crypt.decryptMsg(signature, timestamp, nonce, postData);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }

        Map<String, String> xmlMap;
        try {
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.CUSTOMIZED_APP.name());
        dto.setSuiteId(corpId);
        dto.setAgentId(agentId);
        dto.setData(xmlText);

        // No corp id is set on the dto before this call; dispatch alone decides it, and it must
        // run before the dto is written to JSON.
        dispatch(dto, xmlMap, xmlText);
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Callbacks that yield no corp id, such as suite_ticket, go out without a key, leaving
            // partition choice to the producer; others are keyed by corp id so one corp's messages
            // stay on one partition.
            if (StringUtils.isBlank(dto.getCorpId())) {
                kafkaTemplate.send(topic, json);
            } else {
                kafkaTemplate.send(topic, dto.getCorpId(), json);
            }

            log.info("send kafka: {}", json);
        }catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }
        // success is returned even when publishing threw, since that failure is only logged.
        return SUCCESS;

    }

    // Token and AES key come from the row matched by suiteId, while receiveId is passed through
    // unchanged; returns null when no row matches.
    private WXBizMsgCrypt getWXBizMsgCrypt(String receiveId, String suiteId) throws AesException {

        // 根据suiteId从数据库中获取token和encodingAESKey
        QyapiSuiteToken qyapiSuiteToken = qyapiSuiteTokenMapper.getCryptToken(suiteId);
        if (qyapiSuiteToken == null) {
            log.warn("suite not found, suiteId:{}", suiteId);
            return null;
        }
        String token = qyapiSuiteToken.getToken();
        String encodingAESKey = qyapiSuiteToken.getAesKey();
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(token, encodingAESKey, receiveId);
        return crypt;

    }

    // InfoType wins over Event, and Event over MsgType; only the first non-blank one is used. For
    // example, XML with both Event and MsgType set is classified by Event alone.
    private void dispatch(QyapiCallbackDto dto, Map<String, String> map, String xmlText) {
        String infoType = map.get(INFO_TYPE);
        String event = map.get(EVENT_TYPE);
        String msgType = map.get(MSG_TYPE);
        String changeType = map.get(CHANGE_TYPE);

        log.info("dispatch suite callback, infoType:{}, changeType:{}, msgType:{}, event:{}",
                infoType, changeType, msgType, event);

        if (StringUtils.isNotBlank(infoType)) {
            dispatchInfoType(dto, infoType, map, xmlText);
            return;
        }

        if (StringUtils.isNotBlank(event)) {
            // The plaintext is parsed again into a typed object to read ToUserName and AgentId
            // from the decrypted message; these replace the agent id taken from the envelope.
            BaseAgentEvent e = XmlUtils.xml2Obj(xmlText, BaseAgentEvent.class);
            dto.setCorpId(e.getToUserName());
            dto.setAgentId(e.getAgentId());
            dto.setMsgType(event);
            return;
        }

        if (StringUtils.isNotBlank(msgType)) {
            BaseAgentMsg msg = XmlUtils.xml2Obj(xmlText, BaseAgentMsg.class);
            dto.setCorpId(msg.getToUserName());
            dto.setAgentId(msg.getAgentId());
            dto.setMsgType(msgType);
            return;
        }
        log.warn("Unknown suite callback:{}", xmlText);

    }

    // Every InfoType becomes the msgType unchanged; only change_auth and cancel_auth also set a
    // corp id, read from AuthCorpId in the plaintext. A suite_ticket therefore leaves corp id
    // blank and is published without a Kafka key.
    private void dispatchInfoType(QyapiCallbackDto dto, String infoType, Map<String, String> map, String xmlText) {
        switch (infoType) {
            case "suite_ticket":
            case "create_auth":
            case "reset_permanent_code":
                dto.setMsgType(infoType);
                break;
            case "change_auth":
                dto.setMsgType(infoType);
                dto.setCorpId(XmlUtils.xml2Obj(xmlText, ChangeAuth.class).getAuthCorpId());
                break;
            case "cancel_auth":
                dto.setMsgType(infoType);
                dto.setCorpId(XmlUtils.xml2Obj(xmlText, CancelAuth.class).getAuthCorpId());
                break;
            default:
                // Unknown types still pass through under their own name, with a warning.
                dto.setMsgType(infoType);
                log.warn("InfoType not supported:{}", infoType);
                break;
        }
    }

}
