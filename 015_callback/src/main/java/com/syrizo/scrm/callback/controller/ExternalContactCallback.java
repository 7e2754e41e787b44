/*
 * Receives encrypted external-contact callbacks under /external/{num} with a two-step key lookup:
 * num resolves to a corp id through the corp table, and that corp id selects a
 * CorpExternalContactToken row whose token and AES key build the WXBizMsgCrypt. GET answers URL
 * verification with the decrypted echostr. POST decrypts, maps the XML, lets dispatch derive
 * msgType from Event, ChangeType or MsgType, and publishes the EXTERNAL-typed dto as JSON to Kafka
 * keyed by the envelope's corp id.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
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
 *
 * @desc 外部联系人
 */
@Deprecated
@RequestMapping("/external/{num}")
@Controller
public class ExternalContactCallback {
    private static final Logger log = LoggerFactory.getLogger(ExternalContactCallback.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpExternalContactTokenMapper corpExternalContactTokenMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    private static final String MSG_TYPE = "MsgType";
    private static final String EVENT_TYPE = "Event";
    private static final String CHANGE_TYPE = "ChangeType";

    /**
     * URL verification: returns the decrypted echostr, an empty string when verifyURL throws
     * AesException, or an error text when num resolves to no token.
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
        // Corp id and agent id are read from the envelope before decryption; the corp id read
        // here, not the one from the lookup, becomes the dto corp id and the Kafka key.
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();

        String xmlText = "";
        Map<String, String> xmlMap;
        try {
            // Same lookup as doGet, so a num with no corp row and a corp with no token row both
            // end in this error.
            WXBizMsgCrypt crypt = getWXBizMsgCrypt(num);
            if (crypt == null) {
                return "error(Corp not found.)";
            }
            xmlText = crypt.decryptMsg(signature, timestamp, nonce, postData);
            xmlMap = null;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }

        // Kept apart from decryption so a malformed plaintext gets its own error text.
        try {
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.EXTERNAL.name());
        dto.setCorpId(corpId);
        dto.setAgentId(agentId);
        dto.setData(xmlText);

        // Runs before serialization because it fills msgType into the dto.
        dispatch(dto, xmlMap, xmlText);
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Keyed by corp id so one corp's callbacks share a partition; a failed send is logged
            // and the request is still answered with success.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        }catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }
        return "success";

    }

    /**
     * Resolves num to a corp id, then to that corp's token row; either miss returns null, which
     * callers turn into an error text.
     */
    private WXBizMsgCrypt getWXBizMsgCrypt(String num) throws AesException {

        String corpId = weworkCorpMapper.getCorpIdByNum(num);
        if (corpId == null) {
            log.warn("No wework_corp found, num={}", num);
            return null;
        }
        CorpExternalContactToken record = corpExternalContactTokenMapper.getCryptToken(corpId);
        if (record == null) {
            log.warn("No corp_external_contact_token found, corpId={}", corpId);
            return null;
        }
        // The looked-up corp id, not the envelope's ToUserName, is given as the receive id.
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(record.getToken(), record.getAesKey(), corpId);
        return crypt;
    }

    /**
     * Event has precedence over MsgType. Only change_external_contact passes ChangeType through;
     * change_contact is not listed here, so it falls to the default and ships as msgType
     * change_contact with a warning.
     */
    private void dispatch(QyapiCallbackDto dto, Map<String, String> map, String xmlText) {

        String msgType = map.get(MSG_TYPE);
        String event = map.get(EVENT_TYPE);
        String changeType = map.get(CHANGE_TYPE);
        log.info("dispatch external_contact callback, msgType:{}, event:{}, changeType:{}", msgType, event, changeType);

        if (StringUtils.isNotBlank(event)) {
            switch (event) {
                case "change_external_contact":
                    // The ChangeType value becomes msgType as is; a missing ChangeType leaves
                    // msgType null.
                    dto.setMsgType(changeType);
                    break;
                case "change_external_chat":
                    dispatchChangeExternalChat(dto, changeType);
                    break;
                case "change_external_tag":
                    dispatchChangeExternalTag(dto, changeType);
                    break;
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

        // With neither field set the dto is still published, just without a msgType.
        log.warn("Unknown external_contact callback:{}", xmlText);
    }

    /**
     * Example: ChangeType update becomes update_external_chat; any value outside create, update
     * and dismiss leaves msgType unset.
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

    /**
     * Maps tag ChangeTypes onto msgTypes; shuffle and update both yield update_external_tag, and
     * delete yields delete_external_tag.
     */
    private void dispatchChangeExternalTag(QyapiCallbackDto dto, String changeType) {
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_tag");
                break;
            case "update":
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
