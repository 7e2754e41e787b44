/*
 * Receives encrypted customized-agent callbacks, with the {num} path segment picking the
 * CorpCustomizedToken row whose token, AES key and corp id build a WXBizMsgCrypt. GET answers URL
 * verification by returning the decrypted echostr. POST decrypts the body, flattens the plaintext
 * XML into a map, and lets dispatch and its two helpers derive msgType from the Event, ChangeType
 * and MsgType fields. The CUSTOMIZED_APP dto, carrying the row's suite id, is published as JSON to
 * the Kafka callback topic, keyed by the corp id from the unencrypted envelope.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;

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
 * Every endpoint here needs the num segment; it is the only key used to find the token record, for
 * both verification and message decryption.
 */
@RequestMapping("/customized/{num}")
@Controller
public class CustomizedAgentCallback {
    private static final Logger log = LoggerFactory.getLogger(CustomizedAgentCallback.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    @Value("${qyapi.customized.id}")
    private String customizedId;

    /**
     * Element names looked up in the decrypted XML map; a missing element yields null, which
     * dispatch treats the same as blank.
     */
    private static final String MSG_TYPE = "MsgType";
    private static final String EVENT_TYPE = "Event";
    private static final String CHANGE_TYPE = "ChangeType";

    /**
     * Handles URL verification: verifyURL checks the signature and decrypts echostr, and the
     * plaintext is returned as the body. If verifyURL throws AesException, the error is logged and
     * the initial empty string is returned instead.
     */
    @GetMapping
    @ResponseBody
    public String doGet(
            @PathVariable("num") String num,
            @RequestParam("msg_signature") String signature,
            @RequestParam String timestamp,
            @RequestParam String nonce,
            @RequestParam String echostr
    ) throws IOException, AesException {
        log.info("GET: num:{}, msg_signature:{}, timestamp:{}, nonce:{}, echostr:{}", num, signature,timestamp,nonce,echostr);
        String result = "";
        try {
            WXBizMsgCrypt crypt = getWXBizMsgCrypt(num);
            if (crypt == null) {
                // No token row for this num, so nothing can verify the request; a readable error
                // text is returned rather than an echo.
                return "error(Corp not found)";
            }
            result = crypt.verifyURL(signature, timestamp, nonce, echostr);
        } catch (AesException e) {
            e.printStackTrace();
            log.error("非法请求，", e);
        }
        log.info("ECHO: {}", result);
        return result;
    }

    @PostMapping
    @ResponseBody
    public String doPost(@PathVariable("num") String num,
                         @RequestParam("msg_signature") String signature,
                         @RequestParam String timestamp,
                         @RequestParam String nonce,
                         @RequestBody String postData) throws IOException, AesException {

        log.info("POST: num:{}, msg_signature:{}, timestamp:{}, nonce:{}, data:{}", num, signature, timestamp, nonce, postData);
        // ToUserName and AgentId come from the outer envelope, which is read before decryption and
        // outside both try blocks, so its failures get none of the error responses below.
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();

        String xmlText = "";
        CorpCustomizedToken record;
        Map<String, String> xmlMap;
        try {
            // The record is loaded here instead of through getWXBizMsgCrypt because its suite id
            // is needed later for the dto; past this block it is non-null, since the null case
            // returns.
            record = corpCustomizedTokenMapper.getCryptTokenByNum(num);
            if (record == null) {
                log.warn("No corp_customized_token found, num={}", num);
                // With no token row the handler returns null, so no success text is sent back.
                return null;
            }
            WXBizMsgCrypt crypt = new WXBizMsgCrypt(record.getToken(), record.getAesKey(), record.getCorpId());
            xmlText = crypt.decryptMsg(signature, timestamp, nonce, postData);
            xmlMap = null;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }

        try {
            // Parsing is kept apart from decryption so that each failure gets its own error text;
            // the map feeds dispatch, while the raw plaintext stays as the dto's data.
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.CUSTOMIZED_APP.name());
        dto.setCorpId(corpId);
        dto.setSuiteId(record.getSuiteId());
        dto.setAgentId(agentId);
        dto.setData(xmlText);

        // dispatch has to run before serialization, because it is what fills msgType into the dto.
        dispatch(dto, xmlMap, xmlText);
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Keying by corp id sends all of one corp's callbacks to the same Kafka partition,
            // keeping their relative order. A failed send is only logged, and the handler still
            // answers success.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        }catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }
        return "success";

    }

    private WXBizMsgCrypt getWXBizMsgCrypt(String num) throws AesException {

        CorpCustomizedToken record = corpCustomizedTokenMapper.getCryptTokenByNum(num);
        if (record == null) {
            log.warn("No corp_customized_token found, num={}", num);
            return null;
        }
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(record.getToken(), record.getAesKey(), record.getCorpId());
        return crypt;
    }

    /**
     * Event takes precedence over MsgType: a message carrying both is classified only by its
     * Event. For example, Event change_external_chat with ChangeType dismiss ends as msgType
     * dismiss_external_chat, while a bare MsgType such as text becomes msgType text.
     */
    private void dispatch(QyapiCallbackDto dto, Map<String, String> map, String xmlText) {

        String msgType = map.get(MSG_TYPE);
        String event = map.get(EVENT_TYPE);
        String changeType = map.get(CHANGE_TYPE);
        log.info("dispatch customized callback, msgType:{}, event:{}, changeType:{}", msgType, event, changeType);

        if (StringUtils.isNotBlank(event)) {
            switch (event) {
                // Contact changes are not renamed; the ChangeType value itself becomes the
                // msgType.
                case "change_contact":
                case "change_external_contact":
                    dto.setMsgType(changeType);
                    break;
                case "change_external_chat":
                    dispatchChangeExternalChat(dto, changeType);
                    break;
                case "change_external_tag":
                    dispatchChangeExternalTag(dto, changeType);
                    break;
                // Other events keep their own name as msgType, so consumers still receive them,
                // though a warning is logged.
                default:
                    dto.setMsgType(event);
                    log.warn("Event not supported:{}", event);
            }
            return;
        }

        if (StringUtils.isNotBlank(msgType)) {
            dto.setMsgType(msgType);
            return;
        }

        // With neither Event nor MsgType the dto is still published, with no msgType set.
        log.warn("Unknown corp callback:{}", xmlText);
    }

    /**
     * Maps an external chat ChangeType to a suffixed msgType; unrecognized values leave msgType
     * unset and only log a warning.
     */
    private void dispatchChangeExternalChat(QyapiCallbackDto dto, String changeType) {
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_chat");
                break;
            case "update":
                dto.setMsgType("update_external_chat");
                break;
            case "dismiss":
                dto.setMsgType("dismiss_external_chat");
                break;
            default:
                log.warn("ChangeType not supported:{}", changeType);
        }
    }

    private void dispatchChangeExternalTag(QyapiCallbackDto dto, String changeType) {
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_tag");
                break;
            case "update":
            // shuffle is folded into update, so consumers see both as update_external_tag.
            case "shuffle":
                dto.setMsgType("update_external_tag");
                break;
            case "delete":
                dto.setMsgType("delete_external_tag");
                break;
            default:
                log.warn("ChangeType not supported:{}", changeType);
        }
    }
}
