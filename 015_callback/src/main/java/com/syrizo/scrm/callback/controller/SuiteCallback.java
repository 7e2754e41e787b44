/*
 * Receives suite callbacks under /suite. A GET verifies the callback URL and returns the decrypted
 * echostr. A POST decrypts the pushed XML, classifies it and publishes a JSON QyapiCallbackDto to
 * the configured Kafka topic. Each request loads the suite's token and AES key by the configured
 * suiteId through getWXBizMsgCrypt. After decryption the XML is parsed to a map and passed to
 * dispatch, which picks msgType and corpId from the InfoType node, then the Event node, then the
 * MsgType node, handing InfoType values to dispatchInfoType and its two ChangeType helpers. The
 * Kafka partition key is the resolved corpId when one was found.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.callback.EncryptData;
import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import cn.mirevo.wework.sdk.callback.agent.BaseAgentMsg;
import cn.mirevo.wework.sdk.callback.suite.BaseSuiteEvent;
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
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
 * 企业微信套件回调入口
 * 解密回调消息，按消息类型封装后发送到kafka
 */
@Slf4j
@RequestMapping("/suite")
@Controller
@Deprecated
public class SuiteCallback {

    /**
     * Used only by doGet as the receive id for URL verification; doPost passes the envelope's
     * ToUserName instead.
     */
    @Value("${qyapi.corp.id}")
    private String corpId;

    /**
     * Selects the token row in getWXBizMsgCrypt and is copied into every DTO.
     */
    @Value("${qyapi.suite.id}")
    private String suiteId;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    @Autowired
    private QyapiSuiteTokenMapper qyapiSuiteTokenMapper;

    private static final String SUCCESS = "success";
    /**
     * XML node names read by dispatch. Only InfoType, Event and MsgType choose a branch there,
     * while ChangeType is read again by the chat and tag helpers.
     */
    private static final String INFO_TYPE = "InfoType";
    private static final String MSG_TYPE = "MsgType";
    private static final String CHANGE_TYPE = "ChangeType";
    private static final String EVENT_TYPE = "Event";

    @GetMapping
    @ResponseBody
    public String doGet(@RequestParam("msg_signature") String signature,
                        @RequestParam String timestamp,
                        @RequestParam String nonce,
                        @RequestParam String echostr)
            throws IOException, AesException {
        log.info("GET: msg_signature:{}, timestamp:{}, nonce:{}, echostr:{}", signature, timestamp, nonce, echostr);
        // Stays empty if verifyURL throws, so a bad signature yields an empty body, whereas a
        // missing suite row returns an error text.
        String result = "";
        try {
            WXBizMsgCrypt wxBizMsgCrypt = getWXBizMsgCrypt(corpId);
            if (wxBizMsgCrypt == null) {
                return "error(Suite not found.)";
            }
            result = wxBizMsgCrypt.verifyURL(signature, timestamp, nonce, echostr);
        }  catch (AesException e) {
            e.printStackTrace();
            log.error("非法请求", e);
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
        log.info("/suite, msg_signature:{}, timestamp:{}, nonce:{}, data:{}",
                signature, timestamp, nonce, postData);
        // The envelope is read before decryption. Its ToUserName serves as the receive id for
        // decryption, and its AgentId is a default that dispatch may overwrite.
        EncryptData encryptData = XmlUtils.xml2Obj(postData, EncryptData.class);
        String corpId = encryptData.getToUserName();
        Integer agentId = encryptData.getAgentId();

        String xmlText = "";
        Map<String, String> xmlMap;
        try {
            WXBizMsgCrypt wxBizMsgCrypt = getWXBizMsgCrypt(corpId);
            if (wxBizMsgCrypt == null) {
                return "error(Suite not found.)";
            }
            xmlText = wxBizMsgCrypt.decryptMsg(signature, timestamp, nonce, postData);
        } catch (Exception e) {
            // Lookup or decryption failures end the request here, before any DTO is built or sent.
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            return "error(Decrypt failed.)";
        }

        // 解析XML
        try {
            xmlMap = XMLParse.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        // 按照约定格式封装
        QyapiCallbackDto dto = new QyapiCallbackDto();
        // corpId is left unset here. dispatch fills it for most message kinds, and it decides the
        // Kafka key below.
        dto.setQyapiType(QyapiCallbackDto.QyapiType.SUITE.name());
        dto.setSuiteId(suiteId);
        dto.setAgentId(agentId);
        dto.setData(xmlText);

        // 根据xml内容对消息分类，确定消息类型等
        dispatch(dto, xmlMap, xmlText);

        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // For example, suite_ticket and create_auth set no corpId in dispatchInfoType, so
            // those are sent without a key, while a change_auth message is keyed by its
            // AuthCorpId.
            if (StringUtils.isBlank(dto.getCorpId())) {
                // 套件监听的事件，可能不能获得corpId，则不设置partition key
                kafkaTemplate.send(topic, json);
            } else {
                kafkaTemplate.send(topic, dto.getCorpId(), json);
            }
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }

        // Returned once parsing succeeds, even if dispatch found no type or the send failed.
        return SUCCESS;
    }

    /**
     * receiveId goes only into the crypt constructor. The token row is always looked up by the
     * suiteId field, whatever id is passed.
     */
    private WXBizMsgCrypt getWXBizMsgCrypt(String receiveId) throws AesException {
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

    
    /**
     * Branch order matters: a payload carrying both InfoType and Event is handled as InfoType. The
     * Event and MsgType branches parse the decrypted XML again, take ToUserName as corpId and
     * replace the envelope AgentId with the one inside the message. A payload matching no branch
     * is still published, with msgType and corpId unset.
     */
    private void dispatch(QyapiCallbackDto dto, Map<String, String> map, String xmlText) {
        // 不同的业务类型 可能有不同的节点来标识
        String infoType = map.get(INFO_TYPE);
        String event = map.get(EVENT_TYPE);
        String msgType = map.get(MSG_TYPE);
        String changeType = map.get(CHANGE_TYPE);
        log.info("dispatch suite callback, infoType:{}, changeType:{}, msgType:{}, event:{}",
                infoType, changeType, msgType, event);
        // 不同的分支设置msgType、corpId等字段
        if (StringUtils.isNotBlank(infoType)) {
            // 基础信息，如 授权成功、企业信息变更
            dispatchInfoType(dto, infoType, map, xmlText);
        } else if (StringUtils.isNotBlank(event)) {
            BaseAgentEvent e = XmlUtils.xml2Obj(xmlText, BaseAgentEvent.class);
            dto.setCorpId(e.getToUserName());
            dto.setAgentId(e.getAgentId());
            dto.setMsgType(event);
        } else if (StringUtils.isNotBlank(msgType)) {
            BaseAgentMsg msg = XmlUtils.xml2Obj(xmlText, BaseAgentMsg.class);
            dto.setCorpId(msg.getToUserName());
            dto.setAgentId(msg.getAgentId());
            dto.setMsgType(msgType);
        } else {
            // 暂不支持的事件回调
            log.warn("Unknown suite callback:{}", xmlText);
        }
    }

    /**
     * 按InfoType设置消息类型和corpId
     *
     * @param dto      返回值
     * @param infoType xml节点内容
     * @param map      xml解析结果
     * @param xmlText  xml内容
     */
    private void dispatchInfoType(QyapiCallbackDto dto, String infoType,
                                  Map<String, String> map, String xmlText) {
        // Each case sets msgType and, where the payload names an authorised corp, corpId. Contact
        // changes take msgType straight from ChangeType, so a ChangeType of X becomes msgType X.
        // Unknown InfoTypes keep their own name as msgType and no corpId.
        switch (infoType) {
            // Neither case sets corpId, so these messages are published without a Kafka key.
            case "suite_ticket": // suite_ticket推送
            case "create_auth":  // 授权成功事件
                dto.setMsgType(infoType);
                break;
            case "change_auth": // 授权变更事件
                dto.setMsgType(infoType);
                ChangeAuth changeAuth = XmlUtils.xml2Obj(xmlText, ChangeAuth.class);
                dto.setCorpId(changeAuth.getAuthCorpId());
                break;
            case "cancel_auth": // 取消授权事件 -- 企业取消套件
                dto.setMsgType(infoType);
                CancelAuth cancelAuth = XmlUtils.xml2Obj(xmlText, CancelAuth.class);
                dto.setCorpId(cancelAuth.getAuthCorpId());
                break;
            case "change_contact":  // 通讯录变更事件
            case "change_external_contact": // 客户联系相关的回调事件
                BaseSuiteEvent event = XmlUtils.xml2Obj(xmlText, BaseSuiteEvent.class);
                dto.setMsgType(event.getChangeType());
                dto.setCorpId(event.getAuthCorpId());
                break;
            case "change_external_chat":  // 客户群相关事件回调
                dispatchChangeExternalChat(dto, map, xmlText);
                break;
            case "change_external_tag": // 客户标签相关的回调通知
                dispatchChangeExternalTag(dto, map, xmlText);
                break;
            default:
                dto.setMsgType(infoType);
                log.warn("InfoType not supported:{}", infoType);
        }
    }

    /**
     * Maps ChangeType to a chat-specific msgType: ChangeType dismiss becomes
     * dismiss_external_chat. A blank ChangeType returns before corpId is set. An unknown
     * ChangeType keeps the corpId, because it is set before the switch, but leaves msgType unset.
     */
    private void dispatchChangeExternalChat(QyapiCallbackDto dto,
                                       Map<String, String> map,
                                       String xmlText) {
        String changeType = map.get(CHANGE_TYPE);
        if (StringUtils.isBlank(changeType)) {
            log.warn("ChangeType is null, xml={}", xmlText);
            return;
        }
        BaseSuiteEvent event = XmlUtils.xml2Obj(xmlText, BaseSuiteEvent.class);
        dto.setCorpId(event.getAuthCorpId());
        // changeType 改写为msgType
        switch (changeType) {
            case "create":
                dto.setMsgType("create_external_chat");
                break;
            case "update":
                dto.setMsgType("update_external_chat");
                break;
            case "dismiss":
                //群删除
                dto.setMsgType("dismiss_external_chat");
                break;
            default:
                log.warn("ChangeType not supported:{}", changeType);
        }
    }

    /**
     * Follows the same scheme as the chat helper, with a tag suffix and delete in place of
     * dismiss. For example, ChangeType update becomes update_external_tag, keyed by AuthCorpId.
     * The blank and unknown ChangeType cases behave as in the chat helper.
     */
    private void dispatchChangeExternalTag(QyapiCallbackDto dto,
                                           Map<String, String> map,
                                           String xmlText) {
        String changeType = map.get(CHANGE_TYPE);
        if (StringUtils.isBlank(changeType)) {
            log.warn("ChangeType is null, xml={}", xmlText);
            return;
        }
        BaseSuiteEvent event = XmlUtils.xml2Obj(xmlText, BaseSuiteEvent.class);
        dto.setCorpId(event.getAuthCorpId());
        // changeType 改写为msgType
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
        }
    }

}
