/*
 * Tests each WeChat Work callback path of the started program. A test stores a corp and a token
 * row under a random number, checks that the URL check echoes the decrypted echostr, posts an
 * encrypted event, and then looks on the callback Kafka topic for the record carrying a unique
 * marker from that event. published checks the record's key, qyapiType and msgType, which differ
 * per path, and returns the parsed record for the checks that belong to one path. The suite and
 * provider tests reuse the token row for the configured id and insert one only when none is
 * stored.
 */
package com.syrizo.scrm.callback.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiSuiteTokenMapper;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import java.util.Map;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/** The WeChat Work callback endpoints: URL check, decryption with the stored token, the record on Kafka. */
class CallbackEndpointsTest extends CallbackTestSupport {
    @Value("${kafka.topic.qyapi_callback}")
    String topic;
    @Value("${qyapi.corp.id}")
    String providerCorpId;
    @Value("${qyapi.suite.id}")
    String suiteId;

    @Autowired
    WeworkCorpMapper corpMapper;
    @Autowired
    CorpExternalContactTokenMapper externalMapper;
    @Autowired
    CorpContactTokenMapper contactMapper;
    @Autowired
    CorpAgentTokenMapper agentMapper;
    @Autowired
    AgentTokenMapper agent2Mapper;
    @Autowired
    CorpCustomizedTokenMapper customizedMapper;
    @Autowired
    QyapiSuiteTokenMapper suiteMapper;
    @Autowired
    QyapiProviderTokenMapper providerMapper;

    /** A corp with a callback number; answers its corp id. */
    String corp(String num, Long bizId) {
        WeworkCorp corp = new WeworkCorp();
        corp.setNum(num);
        // The corp id is "ww" plus the same number the tests put in the URL path, so a test can
        // predict which corp id the path leads to.
        corp.setCorpId("ww" + num);
        corp.setBizId(bizId);
        corpMapper.insertSelective(corp);
        return corp.getCorpId();
    }

    /** Stores a callback token row for corpId with the given token and the test AES key. */
    <T> void token(T row, tk.mybatis.mapper.common.Mapper<T> mapper, String corpId, String token) {
        // Sets corpId, token and aesKey by property name, so one helper fills any token entity
        // that has all three; an entity missing one of them fails here before anything is
        // inserted.
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(row);
        // aesKey is always the shared test key, the same key post and echo encrypt with, so the
        // program can decrypt.
        bean.setPropertyValue("corpId", corpId);
        bean.setPropertyValue("token", token);
        bean.setPropertyValue("aesKey", AES_KEY);
        mapper.insertSelective(row);
    }

    static String event(String corpId, String event, String changeType, String marker) {
        // The marker goes into UserID, so it travels in the published data, where record finds it.
        return "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><FromUserName><![CDATA[sys]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[event]]></MsgType><AgentID>1000002</AgentID>"
                + "<Event><![CDATA[" + event + "]]></Event><ChangeType><![CDATA[" + changeType + "]]></ChangeType>"
                + "<UserID><![CDATA[" + marker + "]]></UserID></xml>";
    }

    Map<String, Object> published(String key, String marker, String type, String msgType) throws Exception {
        // Waits up to 30 seconds for the record with this marker, failing the test if none shows
        // up.
        ConsumerRecord<String, String> r = record(topic, marker);
        Map<String, Object> dto = json(r);
        // The record key is the corp id for the corp paths and the provider corp id for the
        // provider path.
        assertEquals(key, r.key());
        assertEquals(type, dto.get("qyapiType"));
        assertEquals(msgType, dto.get("msgType"));
        // The data field must carry the event itself, which the marker proves.
        assertTrue(((String) dto.get("data")).contains(marker));
        return dto;
    }

    @Test
    void externalContactCallbackPublishesTheChangeType() throws Exception {
        String num = uid();
        String corpId = corp(num, null);
        token(new CorpExternalContactToken(), externalMapper, corpId, "tk" + num);

        // The endpoint answers the decrypted echostr only when it decrypts with the stored token
        // and key.
        assertEquals("echo-" + corpId, echo("/external/" + num, "tk" + num, AES_KEY, corpId));
        String marker = "u" + uid();
        assertEquals("success", post("/external/" + num, "tk" + num, AES_KEY, corpId, corpId,
                event(corpId, "change_external_contact", "add_external_contact", marker)));
        Map<String, Object> dto = published(corpId, marker, "EXTERNAL", "add_external_contact");
        assertEquals(corpId, dto.get("corpId"));
        // Jackson reads the small number 1000002 as an Integer, which is why it is compared with
        // an int literal.
        assertEquals(1000002, dto.get("agentId"));
    }

    @Test
    void externalContactCallbackRefusesWrongSignatureAndUnknownCorp() throws Exception {
        String num = uid();
        String corpId = corp(num, null);
        token(new CorpExternalContactToken(), externalMapper, corpId, "tk" + num);

        String xml = event(corpId, "change_external_contact", "add_external_contact", "x");
        // A signature made with another token is refused with the decrypt error, and the URL check
        // with that token answers an empty body, which echo turns into "".
        assertEquals("error(Decrypt failed.)", post("/external/" + num, "other-token", AES_KEY, corpId, corpId, xml));
        assertEquals("", echo("/external/" + num, "other-token", AES_KEY, corpId));
        // A number with no corp row behind it yields the corp-not-found error even though the
        // signature is valid.
        assertEquals("error(Corp not found.)", post("/external/none" + num, "tk" + num, AES_KEY, corpId, corpId, xml));
    }

    @Test
    void contactCallbackPublishesTheContactChange() throws Exception {
        String num = uid();
        String corpId = corp(num, null);
        token(new CorpContactToken(), contactMapper, corpId, "tk" + num);

        assertEquals("echo-" + corpId, echo("/contact/" + num, "tk" + num, AES_KEY, corpId));
        String marker = "u" + uid();
        assertEquals("success", post("/contact/" + num, "tk" + num, AES_KEY, corpId, corpId,
                event(corpId, "change_contact", "create_user", marker)));
        // On the contact path msgType is the change type itself, here "create_user".
        published(corpId, marker, "CONTACT", "create_user");
    }

    @Test
    void agentCallbackRenamesExternalChatChanges() throws Exception {
        String num = uid();
        String corpId = corp(num, null);
        token(new CorpAgentToken(), agentMapper, corpId, "tk" + num);

        assertEquals("echo-" + corpId, echo("/agent/" + num, "tk" + num, AES_KEY, corpId));
        String marker = "u" + uid();
        assertEquals("success", post("/agent/" + num, "tk" + num, AES_KEY, corpId, corpId,
                event(corpId, "change_external_chat", "dismiss", marker)));
        // The agent path joins the change type and the event: "change_external_chat" with
        // "dismiss" is published as "dismiss_external_chat".
        published(corpId, marker, "AGENT", "dismiss_external_chat");
    }

    @Test
    void agent2CallbackFindsTheTokenThroughTheCorpsBizId() throws Exception {
        String num = uid();
        // The nanosecond clock gives a merchant id unlikely to clash with earlier runs.
        long bizId = System.nanoTime();
        String corpId = corp(num, bizId);
        AgentToken token = new AgentToken();
        // The token row carries the same bizId as the corp; the agent2 path reaches it through the
        // corp, since the row is found by that shared merchant id.
        token.setBizId(bizId);
        token(token, agent2Mapper, corpId, "tk" + num);

        assertEquals("echo-" + corpId, echo("/agent2/" + num, "tk" + num, AES_KEY, corpId));
        String marker = "u" + uid();
        assertEquals("success", post("/agent2/" + num, "tk" + num, AES_KEY, corpId, corpId,
                event(corpId, "change_external_tag", "delete", marker)));
        // As on the agent path, "change_external_tag" with "delete" becomes "delete_external_tag".
        published(corpId, marker, "AGENT2", "delete_external_tag");
    }

    @Test
    void customizedCallbackTakesTheSuiteFromTheTokenRecord() throws Exception {
        String num = uid();
        // No corp row is stored here; only the token row carries num, the corp id and the suite
        // id.
        String corpId = "ww" + num;
        CorpCustomizedToken token = new CorpCustomizedToken();
        token.setNum(num);
        token.setSuiteId("dk" + num);
        token(token, customizedMapper, corpId, "tk" + num);

        assertEquals("echo-" + corpId, echo("/customized/" + num, "tk" + num, AES_KEY, corpId));
        String marker = "u" + uid();
        assertEquals("success", post("/customized/" + num, "tk" + num, AES_KEY, corpId, corpId,
                event(corpId, "change_external_chat", "create", marker)));
        // The suiteId in the record is the "dk" + num stored on the token row.
        assertEquals("dk" + num, published(corpId, marker, "CUSTOMIZED_APP", "create_external_chat").get("suiteId"));
    }

    /** The configured suite's token row, made if absent. */
    QyapiSuiteToken suiteToken(String id) {
        // getCryptToken answers null when the suite has no row; otherwise the stored token and key
        // are reused, so repeated runs do not insert a second row.
        QyapiSuiteToken token = suiteMapper.getCryptToken(id);
        if (token == null) {
            token = new QyapiSuiteToken();
            token.setSuiteId(id);
            token.setToken("tk" + id);
            token.setAesKey(AES_KEY);
            suiteMapper.insertSelective(token);
        }
        return token;
    }

    @Test
    void suiteCallbackTakesTheCorpFromTheAuthChange() throws Exception {
        QyapiSuiteToken token = suiteToken(suiteId);
        // The suite URL check is encrypted for the provider corp id, but the callback below is
        // encrypted for the suite id.
        assertEquals("echo-" + providerCorpId, echo("/suite", token.getToken(), token.getAesKey(), providerCorpId));
        String authCorpId = "ww" + uid();
        String xml = "<xml><SuiteId><![CDATA[" + suiteId + "]]></SuiteId><InfoType><![CDATA[change_auth]]></InfoType>"
                + "<TimeStamp>1700000000</TimeStamp><AuthCorpId><![CDATA[" + authCorpId + "]]></AuthCorpId></xml>";
        assertEquals("success", post("/suite", token.getToken(), token.getAesKey(), suiteId, suiteId, xml));
        // Both the key and the marker are the authorized corp id taken from AuthCorpId.
        Map<String, Object> dto = published(authCorpId, authCorpId, "SUITE", "change_auth");
        assertEquals(authCorpId, dto.get("corpId"));
        assertEquals(suiteId, dto.get("suiteId"));
    }

    @Test
    void dfkCallbackUsesTheEnvelopeAsSuiteAndTheAgentEventsCorp() throws Exception {
        String dkSuite = "dk" + uid();
        QyapiSuiteToken token = suiteToken(dkSuite);
        // The URL check goes to /dfk/ plus the suite id, while the callback goes to plain /dfk,
        // and the suite id travels only as the message's receive id.
        assertEquals("echo-" + providerCorpId, echo("/dfk/" + dkSuite, token.getToken(), token.getAesKey(), providerCorpId));
        String corpId = "ww" + uid();
        String marker = "u" + uid();
        assertEquals("success", post("/dfk", token.getToken(), token.getAesKey(), dkSuite, dkSuite,
                event(corpId, "change_contact", "update_user", marker)));
        // The corp id comes from the event's ToUserName, and msgType is the event name
        // "change_contact", not the change type "update_user".
        Map<String, Object> dto = published(corpId, marker, "CUSTOMIZED_APP", "change_contact");
        assertEquals(dkSuite, dto.get("suiteId"));
    }

    @Test
    void providerCallbackPublishesTheInfoType() throws Exception {
        // The provider row is reused when present; otherwise token() fills this new object, so
        // getToken and getAesKey below read the values just stored.
        QyapiProviderToken token = providerMapper.getCryptToken(providerCorpId);
        if (token == null) {
            token = new QyapiProviderToken();
            token(token, providerMapper, providerCorpId, "tkprovider");
        }
        String marker = "ww" + uid();
        String xml = "<xml><ServiceCorpId><![CDATA[" + providerCorpId + "]]></ServiceCorpId><InfoType><![CDATA[change_license]]></InfoType>"
                + "<AuthCorpId><![CDATA[" + marker + "]]></AuthCorpId></xml>";
        assertEquals("success", post("/provider", token.getToken(), token.getAesKey(), providerCorpId, providerCorpId, xml));
        // The marker is the AuthCorpId, but the record is keyed by the provider corp id.
        published(providerCorpId, marker, "PROVIDER", "change_license");
    }
}
