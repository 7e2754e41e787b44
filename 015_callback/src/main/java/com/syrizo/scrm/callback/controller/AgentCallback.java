/*
 * Receives WeChat Work callbacks for a self-built application at /agent/{num}. GET echoes the
 * result of WXBizMsgCrypt.verifyURL. POST decrypts and parses the body, labels it through dispatch
 * and publishes it to Kafka as JSON, with qyapiType AGENT. The crypt object is built per request:
 * num is resolved to a corp id, and that corp id selects the corp_agent_token row whose token and
 * AES key are used. dispatch only sets dto.msgType; messages with unknown or missing types are
 * still sent.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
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
 * 用于处理企业微信 自建应用回调接口
 */
@RequestMapping("/agent/{num}")
@Controller
@Deprecated
public class AgentCallback {

    private static final Logger log = LoggerFactory.getLogger(AgentCallback.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Every message goes to this single configured topic; qyapiType tells which endpoint produced
     * it.
     */
    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    private static final String MSG_TYPE = "MsgType";
    private static final String EVENT_TYPE = "Event";
    private static final String CHANGE_TYPE = "ChangeType";

    /**
     * 自建应用回调验证请求地址，注意为公网可访问的HTTPS地址
     * 说明：验证消息的确来自微信服务器。
     */
    @GetMapping()
    @ResponseBody
    public String doGet(@PathVariable("num") String num,
                        @RequestParam("msg_signature") String signature,
                        @RequestParam String timestamp,
                        @RequestParam String nonce,
                        @RequestParam String echostr) throws IOException, AesException {
        log.info("GET: num:{}, msg_signature:{}, timestamp:{}, nonce:{}, echostr:{}",
                    num, signature, timestamp, nonce, echostr);
        // Left empty if verifyURL throws AesException, so a rejected check gets an empty response
        // body.
        String result = "";
        try {
            // A null return means either the corp or its agent token row is missing; both cases
            // give the same reply.
            WXBizMsgCrypt crypt = this.getWXBizMsgCrypt(num);
            if (crypt == null) {
                return "error(Corp not found)";
            }
            // The plaintext echostr returned by verifyURL is what the endpoint answers with.
            result = crypt.verifyURL(signature, timestamp, nonce, echostr);
        } catch (AesException e) {
            e.printStackTrace();
            log.error("非法请求，", e);
        }
        log.info("ECHO: {}", result);
        return result;
    }

    /**
     * 自建应用回调数据请求地址，注意为公网可访问的HTTPS地址
     */
    @PostMapping()
    @ResponseBody
    public String doPost(@PathVariable("num") String num,
                         @RequestParam("msg_signature") String signature,
                         @RequestParam String timestamp,
                         @RequestParam String nonce,
                         @RequestBody String postData) throws IOException, AesException {
        log.info("POST: num:{}, msg_signature:{}, timestamp:{}, nonce:{}, data:{}",
                    num, signature, timestamp, nonce, postData);
        // 读取Post数据
        // 解析
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        // Read from the raw envelope before decryption; corpId also serves as the Kafka record
        // key.
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();
        // 解密
        String xmlText = "";
        // Has no initial value because both catch blocks below return, so it is always set when
        // dispatch runs.
        Map<String, String> xmlMap;
        try {
            // Because the lookup is inside this try, database or constructor errors are also
            // answered with "Decrypt failed".
            WXBizMsgCrypt crypt = this.getWXBizMsgCrypt(num);
            if (crypt == null) {
                return "error(Corp not found.)";
            }
            // A bad signature or undecryptable body stops the request here, so nothing is
            // published.
            xmlText = crypt.decryptMsg(signature, timestamp, nonce, postData);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }
        try {
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }
        // The DTO carries the full decrypted XML in data alongside the derived msgType.
        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.AGENT.name());
        dto.setCorpId(corpId);
        dto.setAgentId(agentId);
        dto.setData(xmlText);
        this.dispatch(dto, xmlMap, xmlText);
        // send kafka
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Records with the same corpId key land on one partition, which keeps each corp's
            // messages in order there.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            // catch 原因：kafka 临时挂了也不影响响应
            log.error("send kafka failed: {}\n", json, e);
        }
        // Sent once decryption and parsing have succeeded, even if the Kafka send failed or
        // msgType stayed unset.
        return "success";
    }

    // internal methods

    private WXBizMsgCrypt getWXBizMsgCrypt(String num) throws AesException {
        // Only the corp id is fetched by num, and that same id is passed to the WXBizMsgCrypt
        // constructor.
        String corpId = weworkCorpMapper.getCorpIdByNum(num);
        if (corpId == null) {
            log.warn("No wework_corp found, num={}", num);
            return null;
        }
        // The token and AES key come from corp_agent_token for this corp; a missing row makes both
        // handlers answer "Corp not found".
        CorpAgentToken agent = corpAgentTokenMapper.getCryptToken(corpId);
        if (agent == null) {
            log.warn("No corp_agent_token found, corpId={}", corpId);
            return null;
        }
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(agent.getToken(), agent.getAesKey(), corpId);
        return crypt;
    }

    /**
     * 消息分发, 写入dto.msgType
     * @param dto
     * @param map
     * @param xmlText
     */
    private void dispatch(QyapiCallbackDto dto, Map<String, String> map, String xmlText) {
        String msgType = map.get(MSG_TYPE);
        String event = map.get(EVENT_TYPE);
        String changeType = map.get(CHANGE_TYPE);
        log.info("dispatch agent callback, msgType:{}, event:{}, changeType:{}",
                msgType, event, changeType);
        // Event takes precedence; MsgType is used only when Event is blank or absent.
        if (StringUtils.isNotBlank(event)) {
            /* dispatch by Event */
            switch (event) {
                // ChangeType is used directly as msgType, and becomes null if the element is
                // missing.
                case "change_contact":
                    // [通讯录变更事件]
                    dto.setMsgType(changeType);
                    break;
                case "change_external_contact":
                    // [企业互动事件]
                    dto.setMsgType(changeType);
                    break;
                // For example, Event change_external_chat with ChangeType create is labelled
                // create_external_chat.
                case "change_external_chat":
                    this.dispatchChangeExternalChat(dto, changeType);
                    break;
                case "change_external_tag":
                    this.dispatchChangeExternalTag(dto, changeType);
                    break;
                // An unlisted event is labelled with its own name and still published.
                default:
                    dto.setMsgType(event);
                    log.warn("Event not supported:{}", event);
                    break;
            }
        } else if (StringUtils.isNotBlank(msgType)) {
            /* dispatch by MsgType */
            dto.setMsgType(msgType);
        } else {
            // Neither Event nor MsgType was present, so msgType stays unset and the message is
            // still sent.
            log.warn("Unknown corp callback:{}", xmlText);
        }
    }

    /**
     * [群变更事件] change_external_chat create/update/dismiss
     * @param dto
     * @param changeType
     */
    private void dispatchChangeExternalChat(QyapiCallbackDto dto, String changeType) {
        // A missing ChangeType arrives as null, and switching on it throws NullPointerException
        // out of doPost.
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
            // An unknown change type leaves msgType unset.
            default:
                log.warn("ChangeType not supported:{}", changeType);
                break;
        }
    }

    /**
     * [客户标签变更事件] change_external_tag create/update/delete
     * @param dto
     * @param changeType
     */
    private void dispatchChangeExternalTag(QyapiCallbackDto dto, String changeType) {
        // Only create, update and delete are mapped; any other value, such as shuffle, reaches
        // default and leaves msgType unset.
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_tag");
                break;
            case "update":
                dto.setMsgType("update_external_tag");
                break;
            case "delete":
                dto.setMsgType("delete_external_tag");
                break;
            default:
                log.warn("ChangeType not supported:{}", changeType);
                break;
        }
    }
}
