/*
 * Drives the open-platform endpoints under /weixin with messages encrypted by the component's
 * configured token, key and app id. It checks either what the program publishes on the weixin
 * callback topic or the reply it gives directly. send signs twice: a signature over the token,
 * timestamp and nonce for the URL, and the SDK's msg_signature for the encrypted body. The last
 * test also polls the configured API URL for the customer message the program sent.
 */
package com.syrizo.scrm.callback.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.utils.aes.SHA1;
import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import java.util.Map;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** The WeChat open-platform endpoints under /weixin. */
class WeixinCallbackTest extends CallbackTestSupport {
    @Value("${kafka.topic.weixin_callback}")
    String topic;
    @Value("${wx.component.appid}")
    String appId;
    @Value("${wx.component.token}")
    String token;
    @Value("${wx.component.aeskey}")
    String aesKey;
    @Value("${wx.api.url}")
    String apiUrl;

    /** Posts xml encrypted with the component's key, signed as WeChat signs both the URL and the message. */
    String send(String path, String xml) throws Exception {
        // The fixed timestamp and nonce must match the ones in the query below, or the
        // msg_signature will not verify.
        Map<String, String> env = XMLParse.xmlToMap(new WXBizMsgCrypt(token, aesKey, appId).encryptMsg(xml, "1700000000", "n1"));
        String body = "<xml><AppId><![CDATA[" + appId + "]]></AppId><Encrypt><![CDATA[" + env.get("Encrypt") + "]]></Encrypt></xml>";
        // The signature parameter is computed from token, timestamp and nonce alone; msg_signature
        // also covers the ciphertext.
        return rest.postForObject(path + "?signature={s}&timestamp=1700000000&nonce=n1&msg_signature={m}", body, String.class,
                SHA1.sign(token, "1700000000", "n1"), env.get("MsgSignature"));
    }

    @Test
    void urlCheckEchoesOnlyWithTheComponentSignature() {
        String url = "/weixin/authCallback?signature={s}&timestamp=1700000000&nonce=n1&echostr=hello";
        // With the right signature the plain echostr "hello" comes back unchanged; this check does
        // no decryption.
        assertEquals("hello", rest.getForObject(url, String.class, SHA1.sign(token, "1700000000", "n1")));
        // Any other signature gets the illegal-access error as the body.
        assertEquals("error(Illegal access request.)", rest.getForObject(url, String.class, "bad"));
    }

    @Test
    void authCallbackPublishesTheInfoTypeKeyedByAuthorizer() throws Exception {
        String authorizer = "wx" + uid();
        String xml = "<xml><AppId><![CDATA[" + appId + "]]></AppId><CreateTime>1700000000</CreateTime>"
                + "<InfoType><![CDATA[authorized]]></InfoType><AuthorizerAppid><![CDATA[" + authorizer + "]]></AuthorizerAppid></xml>";
        assertEquals("success", send("/weixin/authCallback", xml));
        // The authorizer's app id is both the marker and the record key.
        ConsumerRecord<String, String> r = record(topic, authorizer);
        assertEquals(authorizer, r.key());
        Map<String, Object> dto = json(r);
        // type names the XML element that set msgType: InfoType for authorization notices, Event
        // for events.
        assertEquals("InfoType", dto.get("type"));
        assertEquals("authorized", dto.get("msgType"));
    }

    @Test
    void appCallbackPublishesEventsByEventName() throws Exception {
        String user = "o" + uid();
        String xml = "<xml><ToUserName><![CDATA[gh_app]]></ToUserName><FromUserName><![CDATA[" + user + "]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[event]]></MsgType><Event><![CDATA[subscribe]]></Event></xml>";
        // The app callback answers an empty body, which TestRestTemplate gives as null.
        assertEquals(null, send("/weixin/wxapp/callback", xml));
        Map<String, Object> dto = json(record(topic, user));
        assertEquals("Event", dto.get("type"));
        assertEquals("subscribe", dto.get("msgType"));
    }

    @Test
    void publishCheckTextIsAnsweredEncryptedAndQueryAuthCodeBySendingACustomerMessage() throws Exception {
        String xml = "<xml><ToUserName><![CDATA[gh_3c884a361561]]></ToUserName><FromUserName><![CDATA[tester]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType><Content><![CDATA[%s]]></Content>"
                + "<MsgId>1</MsgId></xml>";
        // This reply is itself an encrypted envelope, so it is decrypted with the same component
        // token, key and app id.
        String reply = send("/weixin/wx570bc396a51b8ff8/callback", String.format(xml, "TESTCOMPONENT_MSG_TYPE_TEXT"));
        Map<String, String> env = XMLParse.xmlToMap(reply);
        String plain = new WXBizMsgCrypt(token, aesKey, appId).decryptMsg(env.get("MsgSignature"), env.get("TimeStamp"),
                env.get("Nonce"), reply);
        // The reply content is the sent text plus "_callback", addressed back to the sender
        // "tester".
        assertEquals("TESTCOMPONENT_MSG_TYPE_TEXT_callback", XMLParse.xmlToMap(plain).get("Content"));
        assertEquals("tester", XMLParse.xmlToMap(plain).get("ToUserName"));

        String code = "code" + uid();
        // The reply here is not checked; the program is expected to send a customer message
        // instead, which shows up at the API URL later.
        send("/weixin/wx570bc396a51b8ff8/callback", String.format(xml, "QUERY_AUTH_CODE:" + code));
        // Polls every 200 ms for up to 10 seconds until the code appears in the sent messages.
        long end = System.currentTimeMillis() + 10_000;
        String sent = "";
        while (!sent.contains(code) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            sent = rest.getForObject(apiUrl + "/stub/wechat/messages", String.class);
        }
        // The message carries the code plus "_from_api", and on failure the sent text is shown.
        assertTrue(sent.contains(code + "_from_api"), sent);
    }
}
