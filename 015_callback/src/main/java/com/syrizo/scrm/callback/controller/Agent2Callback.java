/*
 * Receives WeChat Work callbacks for a self-built application at /agent2/{num}, where num selects
 * a wework_corp row. GET answers the URL check by echoing what WXBizMsgCrypt.verifyURL returns.
 * POST reads the outer XML envelope, decrypts the body, parses it into a map, labels it with a
 * msgType and publishes it as JSON to one Kafka topic, keyed by corp id. Both handlers build a
 * fresh crypt object per request through getWXBizMsgCrypt. dispatch and its helpers only set
 * dto.msgType and never stop the send.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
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
 * 用于处理企业微信 应用自建应用 回调接口（agent2）
 */
@RequestMapping("/agent2/{num}")
@Controller
public class Agent2Callback {

    private static final Logger log = LoggerFactory.getLogger(Agent2Callback.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private AgentTokenMapper agentTokenMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Every message from this controller goes to this one topic; qyapiType, set to AGENT2 in
     * doPost, marks which endpoint it came through.
     */
    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    private static final String MSG_TYPE = "MsgType";
    private static final String EVENT_TYPE = "Event";
    private static final String CHANGE_TYPE = "ChangeType";

    /**
     * 自建应用回调验证请求地址，注意为公网可访问的HTTPS地址
     * 说明：验证消息的确来自微信服务器。
     *
     * @param num        企业微信corp num
     * @param signature  企微加密签名
     * @param timestamp  时间戳
     * @param nonce      随机数
     * @param echostr    随机字符串
     * @return           响应字符串
     * @throws IOException
     * @throws AesException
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
        // Stays empty when verifyURL throws AesException, so a failed check is answered with an
        // empty body rather than an error text.
        String result = "";
        try {
            // A missing corp or agent token comes back as null rather than an exception, which
            // gives the caller its own "Corp not found" reply.
            WXBizMsgCrypt crypt = this.getWXBizMsgCrypt(num);
            if (crypt == null) {
                return "error(Corp not found)";
            }
            // verifyURL checks the signature against token, timestamp, nonce and echostr and
            // returns the decrypted echostr, which is sent back unchanged.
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
     *
     * @param num       企业微信corp num
     * @param signature 企微加密签名
     * @param timestamp 时间戳
     * @param nonce     随机数
     * @param postData  POST发送数据
     * @throws IOException
     * @throws AesException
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
        // Both values are read from the still-encrypted envelope before any lookup; corpId later
        // becomes the Kafka key and agentId is copied into the DTO unchanged.
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();
        // 解密
        String xmlText = "";
        // Has no initial value; both catch blocks below return, so it is always assigned once
        // dispatch is reached.
        Map<String, String> xmlMap;
        try {
            // The lookup sits inside this try, so a database error or an AesException from the
            // WXBizMsgCrypt constructor is also answered with "Decrypt failed".
            WXBizMsgCrypt crypt = this.getWXBizMsgCrypt(num);
            if (crypt == null) {
                return "error(Corp not found.)";
            }
            // Any failure to verify or decrypt ends the request here, before anything is sent to
            // Kafka.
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
        // data holds the whole decrypted XML, so the published message keeps every field even when
        // dispatch leaves msgType unset.
        QyapiCallbackDto dto = new QyapiCallbackDto();
        dto.setQyapiType(QyapiCallbackDto.QyapiType.AGENT2.name());
        dto.setCorpId(corpId);
        dto.setAgentId(agentId);
        dto.setData(xmlText);
        this.dispatch(dto, xmlMap, xmlText);
        // send kafka
        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Keying by corpId puts all messages of one corp on the same partition, which keeps
            // their relative order there.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            // catch 原因：kafka 临时挂了也不影响响应
            log.error("send kafka failed: {}\n", json, e);
        }
        // Returned whenever decryption and parsing succeeded, whatever the Kafka outcome or
        // msgType.
        return "success";
    }

    // internal methods

    private WXBizMsgCrypt getWXBizMsgCrypt(String num) throws AesException {
        // Two lookups: num finds the corp, and its bizId then finds the agent token.
        WeworkCorp corp = weworkCorpMapper.getByNum(num);
        if (corp == null) {
            log.warn("No wework_corp found, num={}", num);
            return null;
        }
        Long bizId = corp.getBizId();
        AgentToken agent = agentTokenMapper.queryByBizId(bizId);
        if (agent == null) {
            log.warn("No agent_token found, bizId={}", bizId);
            return null;
        }
        // The corp id passed here comes from the token row, not from the request envelope.
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(agent.getToken(), agent.getAesKey(), agent.getCorpId());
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
        // Event is checked before MsgType, so a message that carries both is labelled by its
        // event.
        if (StringUtils.isNotBlank(event)) {
            /* dispatch by Event */
            switch (event) {
                // The ChangeType text becomes msgType as is; when ChangeType is absent, msgType is
                // set to null.
                case "change_contact":
                    // [通讯录变更事件]
                    dto.setMsgType(changeType);
                    break;
                case "change_external_contact":
                    // [企业互动事件]
                    dto.setMsgType(changeType);
                    break;
                // Chat and tag events get combined names; for example Event change_external_chat
                // with ChangeType dismiss becomes dismiss_external_chat.
                case "change_external_chat":
                    this.dispatchChangeExternalChat(dto, changeType);
                    break;
                case "change_external_tag":
                    this.dispatchChangeExternalTag(dto, changeType);
                    break;
                // An unrecognised event is labelled with its own name and is still published; the
                // warning only flags it.
                default:
                    dto.setMsgType(event);
                    log.warn("Event not supported:{}", event);
                    break;
            }
        } else if (StringUtils.isNotBlank(msgType)) {
            /* dispatch by MsgType */
            dto.setMsgType(msgType);
        } else {
            // With neither Event nor MsgType, msgType stays unset and doPost still publishes the
            // message.
            log.warn("Unknown agent2 callback:{}", xmlText);
        }
    }

    /**
     * [群变更事件] change_external_chat create/update/dismiss
     * @param dto
     * @param changeType
     */
    private void dispatchChangeExternalChat(QyapiCallbackDto dto, String changeType) {
        // changeType comes straight from the map; if ChangeType was absent, switching on null
        // throws NullPointerException, which leaves doPost because dispatch runs outside its try
        // blocks.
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
            // An unknown ChangeType leaves msgType unset rather than giving it a fallback value.
            default:
                log.warn("ChangeType not supported:{}", changeType);
                break;
        }
    }

    /**
     * [客户标签变更事件]
     * change_external_tag create/update/shuffle/delete
     * @param dto
     * @param changeType
     */
    private void dispatchChangeExternalTag(QyapiCallbackDto dto, String changeType) {
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_tag");
                break;
            case "update":
            // shuffle falls through to update, so both are published as update_external_tag.
            case "shuffle":
                dto.setMsgType("update_external_tag");
                break;
            case "delete":
                dto.setMsgType("delete_external_tag");
                break;
            // Any other ChangeType, including an absent one turned into an exception above, gets
            // no msgType here.
            default:
                log.warn("ChangeType not supported:{}", changeType);
                break;
        }
    }
}
