/*
 * Receives third-party platform callbacks over HTTP, checks and decrypts them, and forwards them
 * to Kafka as JSON. The GET handler only answers endpoint verification by echoing echostr once the
 * signature matches. Both POST handlers run the same steps in order: check the SHA1 signature
 * against the configured token, decrypt with a WXBizMsgCrypt built from token, AES key and
 * component appid, and parse the XML into a map. They then either answer the release-check test
 * accounts or wrap the XML in a WeixinCallbackDto for the configured topic. Test text messages get
 * either an encrypted reply right away or a customer-service message sent later on one background
 * thread.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.scrm.weixin.sdk.api.component.ComponentAuthAPI;
import cn.mirevo.scrm.weixin.sdk.api.custom.WxCustomMsgAPI;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.resp.TextMsg;
import cn.mirevo.scrm.weixin.sdk.utils.aes.SHA1;
import cn.mirevo.scrm.weixin.sdk.utils.aes.WXBizMsgCrypt;
import cn.mirevo.scrm.weixin.sdk.utils.aes.XMLParser;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.google.common.collect.Sets;
import com.syrizo.scrm.callback.utils.XmlUtils;
import com.syrizo.scrm.common.dto.WeixinCallbackDto;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

@RequestMapping("/weixin")
@Controller
public class WeixinCallback {
    private static final Logger log = LoggerFactory.getLogger(WeixinCallback.class);

    /**
     * Keys into the parsed XML map; INFO_TYPE, MSG_TYPE and EVENT_TYPE are also stored as the dto
     * type, so consumers know which element msgType was read from.
     */
    public static final String INFO_TYPE = "InfoType";
    public static final String MSG_TYPE = "MsgType";
    public static final String EVENT_TYPE = "Event";
    public static final String SUCCESS = "success";
    /**
     * 全网发布检测消息
     */
    public static final String TEST_COMPONENT_MSG = "TESTCOMPONENT_MSG_TYPE_TEXT";
    /**
     * Reply content used only when the incoming content equals TEST_COMPONENT_MSG exactly.
     */
    public static final String TEST_COMPONENT_MSG_CALLBACK = "TESTCOMPONENT_MSG_TYPE_TEXT_callback";
    /**
     * Prefix of a test message whose remainder is an auth code: content "QUERY_AUTH_CODE:abc"
     * yields code "abc" and a reply of "abc_from_api".
     */
    public static final String QUERY_AUTH_CODE = "QUERY_AUTH_CODE:";
    public static final String FROM_API = "_from_api";

    // 公众号检查信息
    private final Set<String> publicCheckOfficialAppId =
            Sets.newHashSet("wx570bc396a51b8ff8", "wx9252c5e0bb1836fc", "wx8e1097c5bc82cde9", "wx14550af28c71a144", "wxa35b9c23cfe664eb");
    /**
     * The username sets are matched against ToUserName in appCallback, while the appid sets are
     * matched against AuthorizerAppid in authCallback.
     */
    private final Set<String> publicCheckOfficialUsername =
            Sets.newHashSet("gh_3c884a361561", "gh_c0f28a78b318", "gh_3f222ed8d140", "gh_26128078e9ab", "gh_2b3713f184a6");
    // 小程序
    private final Set<String> publicCheckMiniProgramAppId =
            Sets.newHashSet("wxd101a85aa106f53e", "wxc39235c15087f6f3", "wx7720d01d4b2a4500", "wx05d483572dcd5d8b",
                    "wx5910277cae6fd970");
    private final Set<String> publicCheckMiniProgramUsername =
            Sets.newHashSet("gh_8dad206e9538", "gh_905ae9d01059", "gh_393666f1fdf4", "gh_39abb5d4e1b7", "gh_7818dcb60240");

    /**
     * Token, AES key and this appid together build every WXBizMsgCrypt here; the token alone also
     * checks the plain signature.
     */
    @Value("${wx.component.appid}")
    private String componentAppId;

    @Value("${wx.component.token}")
    private String token;

    @Value("${wx.component.aeskey}")
    private String aesKey;

    @Value("${kafka.topic.weixin_callback}")
    private String topic;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private WxCustomMsgAPI customMsgAPI;
    @Autowired
    private ComponentAuthAPI componentAuthAPI;
    @Autowired
    private ComponentTokenService componentTokenService;
    /**
     * One worker thread, so queued asyncSend tasks run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Serves both GET paths; the appId path segment is matched but not bound.
     */
    @GetMapping(value = {"/{appId}/callback", "/authCallback"})
    @ResponseBody
    public String doGet(@RequestParam String signature, @RequestParam String timestamp,
                        @RequestParam String nonce, @RequestParam String echostr) {
        log.info("GET: signature={}, timestamp={}, nonce={}, echostr={}", signature, timestamp, nonce, echostr);

        // The signature covers only token, timestamp and nonce, not echostr.
        if (!SHA1.checkSignature(token, signature, timestamp, nonce)) {
            log.warn("非法请求，signature={}, timestamp={}, nonce={}, echostr={}", signature, timestamp, nonce, echostr);
            return "error(Illegal access request.)";
        }

        return echostr;
    }

    /**
     * Handles encrypted authorization notices for the component itself; msg_signature is the
     * signature over the encrypted body.
     */
    @PostMapping(value = "/authCallback")
    @ResponseBody
    public String authCallback(@RequestParam String signature, @RequestParam String timestamp,
                               @RequestParam String nonce, @RequestParam("msg_signature") String msgSignature,
                               @RequestBody String postData) throws IOException {
        log.info("POST: signature={}, timestamp={}, nonce={}, msgSignature={}, postData={}", signature, timestamp,
                nonce, msgSignature, postData);

        // The plain signature is checked first so a request failing it is never decrypted.
        if (!SHA1.checkSignature(token, signature, timestamp, nonce)) {
            log.warn("非法请求，signature={}, timestamp={}, nonce={}", signature, timestamp, nonce);
            return "error(Illegal access request.)";
        }

        String xmlText;
        try {
            // 解密数据
            WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(token, aesKey, componentAppId);
            xmlText = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, postData);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            // A decrypt failure is still answered with "success", unlike a parse failure, which
            // returns an error string.
            return SUCCESS;
        }

        // 解析xml
        Map<String, String> xmlMap;
        try {
            xmlMap = XMLParser.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        // 提取appId、infoType
        String authorizerAppid = xmlMap.get("AuthorizerAppid");
        String infoType = xmlMap.get(INFO_TYPE);

        // 微信全网发布检测
        if (publicCheckOfficialAppId.contains(authorizerAppid) || publicCheckMiniProgramAppId.contains(authorizerAppid)) {
            log.info("收到全网发布检测消息:{}", xmlText);
            return SUCCESS;
        }

        // 以json格式发送到kafka
        WeixinCallbackDto dto = new WeixinCallbackDto();
        dto.setData(xmlText);
        // The dto keeps the element name as type and its value as msgType: InfoType X gives type
        // "InfoType" and msgType X.
        dto.setType(INFO_TYPE);
        dto.setMsgType(infoType);

        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // A present appid becomes the record key, so Kafka's default partitioner sends one
            // authorizer's notices to the same partition and keeps their order; a blank appid is
            // sent without a key.
            if (StringUtils.isBlank(authorizerAppid)) {
                kafkaTemplate.send(topic, json);
            } else {
                kafkaTemplate.send(topic, authorizerAppid, json);
            }
            // KafkaTemplate.send is asynchronous, so this log and the catch cover only queuing;
            // delivery failures after that are not seen here.
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }

        return SUCCESS;
    }

    /**
     * 接收新的微信消息
     */
    @PostMapping(value = "/{appId}/callback", produces = "application/xml;charset=UTF-8")
    @ResponseBody
    public String appCallback(@RequestParam String signature, @RequestParam String timestamp,
                               @RequestParam String nonce, @PathVariable String appId,
                               @RequestParam("msg_signature") String msgSignature,
                               @RequestBody String postData) throws IOException {
        log.info("POST: signature={}, timestamp={}, nonce={}, appId={}, msgSignature={}, postData={}", signature,
                timestamp, nonce, appId, msgSignature, postData);

        if (!SHA1.checkSignature(token, signature, timestamp, nonce)) {
            log.warn("非法请求，signature={}, timestamp={}, nonce={}", signature, timestamp, nonce);
            return "error(Illegal access request.)";
        }

        String xmlText;
        try {
            // 解密数据
            WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(token, aesKey, componentAppId);
            xmlText = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, postData);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解密微信消息失败", e);
            // Any decrypt failure yields an empty body here, while authCallback answers "success".
            return "";
        }

        // 解析xml
        Map<String, String> xmlMap;
        try {
            xmlMap = XMLParser.xmlToMap(xmlText);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析微信xml消息失败.", e);
            return "error(Parse xml failed.)";
        }

        // 提取to username、msgType
        String toUserName = xmlMap.get("ToUserName");
        String msgType = xmlMap.get(MSG_TYPE);

        // 微信全网发布检测
        if ("text".equals(msgType) && (publicCheckOfficialUsername.contains(toUserName) ||
                publicCheckMiniProgramUsername.contains(toUserName))) {
            log.info("收到全网发布检测消息:{}", xmlText);
            TextReqMsg textMsg = XmlUtils.xml2Obj(xmlText, TextReqMsg.class);
            // Text that does not map to a TextReqMsg with non-blank content gets an empty reply,
            // which also lets publicCheckMessage rely on content being non-null.
            if (textMsg == null || StringUtils.isBlank(textMsg.getContent())) {
                log.warn("接收到全网发布消息，预期为文本消息，实际为:{}", xmlText);
                return "";
            }

            return publicCheckMessage(textMsg);
        }


        // 以json格式发送到kafka
        WeixinCallbackDto dto = new WeixinCallbackDto();
        dto.setData(xmlText);
        String eventType = xmlMap.get(EVENT_TYPE);
        // Event pushes carry an Event element whose value takes priority over MsgType: MsgType
        // "event" with Event X gives type "Event" and msgType X.
        if (StringUtils.isNotBlank(eventType)) {
            dto.setType(EVENT_TYPE);
            dto.setMsgType(eventType);
        } else {
            dto.setType(MSG_TYPE);
            dto.setMsgType(msgType);
        }

        String json = JacksonUtils.writeValueAsString(dto);
        try {
            // Unlike authCallback, records here are always sent without a key.
            kafkaTemplate.send(topic, json);
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }

        return "";
    }

    /**
     * 公众号全网发布检测消息处理逻辑
     */
    private String publicCheckMessage(TextReqMsg textMsg) {
        // Handles the two release-check text cases; any other content is logged and answered with
        // an empty body.
        String content = textMsg.getContent();
        // 文本消息回复
        if (TEST_COMPONENT_MSG.equals(content)) {
            TextMsg msg = new TextMsg();
            // From and to are swapped so the reply goes back to the sender.
            msg.setToUserName(textMsg.getFromUserName());
            msg.setFromUserName(textMsg.getToUserName());
            msg.setContent(TEST_COMPONENT_MSG_CALLBACK);
            String result = msg.toXml();
            log.info("回应全网发布检测文本消息 xml:{}", result);
            try {
                // 加密数据
                WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(token, aesKey, componentAppId);
                // Encrypts with null timestamp and nonce; if encryption throws, result still holds
                // the plain XML, and that plain XML is returned.
                result = wxBizMsgCrypt.encryptMsg(result, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("加密微信消息失败", e);
            }
            return result;
        }

        // api发送文本消息检测
        if (content.startsWith(QUERY_AUTH_CODE)) {
            String authCode = content.substring(QUERY_AUTH_CODE.length());
            TextMsg msg = new TextMsg();
            msg.setToUserName(textMsg.getFromUserName());
            msg.setFromUserName(textMsg.getToUserName());
            msg.setContent(authCode + FROM_API);
            // 异步发送客户消息
            executorService.submit(() -> asyncSend(authCode, msg));
            return "";
        }

        log.warn("未知的全网发布文本消息, 预期content以 {} 或 {} 开头, 实际为:{}", TEST_COMPONENT_MSG,
                QUERY_AUTH_CODE, textMsg);
        return "";
    }

    /**
     * Waits 200 ms before sending; if interrupted, it restores the interrupt flag and still goes
     * on to send.
     */
    private void asyncSend(String authCode, TextMsg msg) {
        // 等待200毫秒
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        log.info("发送全网发布客服消息, msg={}", msg);
        // 发送客服消息
        try {
            // Gets the component token, exchanges the auth code for the authorizer's access token
            // through apiQueryAuth, then sends msg with it; any exception in this chain, including
            // a missing authorization info, is only logged and not retried.
            String componentAccessToken = componentTokenService.getComponentAccessToken();
            AuthInfoResp authInfo = componentAuthAPI.apiQueryAuth(componentAccessToken, componentAppId, authCode);
            String accessToken = authInfo.getAuthorizationInfo().getAuthorizerAccessToken();

            customMsgAPI.sendCustomMsg(accessToken, msg, null);
        } catch (Exception e) {
            log.error("发送客户消息失败, msg={}", msg, e);
        }
    }
}
