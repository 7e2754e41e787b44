/* Stand-in for the WeChat Work SDK (outside code): a third-party suite's token, and an authorized corp's token by its permanent code. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.suite.AuthInfo;
import cn.mirevo.wework.sdk.entity.suite.CorpToken;
import cn.mirevo.wework.sdk.entity.suite.PermanentCode;
import cn.mirevo.wework.sdk.entity.suite.SuiteToken;
import com.google.common.collect.ImmutableMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class SuiteApi extends WeworkApiSupport {

    public SuiteToken getSuiteToken(String suiteId, String suiteSecret, String suiteTicket) {
        Map<String, String> body = new HashMap<>();
        body.put("suite_id", suiteId);
        body.put("suite_secret", suiteSecret);
        body.put("suite_ticket", suiteTicket);
        return post("/cgi-bin/service/get_suite_token", Collections.emptyMap(), body, SuiteToken.class);
    }

    public CorpToken getCorpToken(String suiteAccessToken, String authCorpId, String permanentCode) {
        Map<String, String> body = new HashMap<>();
        body.put("auth_corpid", authCorpId);
        body.put("permanent_code", permanentCode);
        return post("/cgi-bin/service/get_corp_token?suite_access_token={token}",
                ImmutableMap.of("token", String.valueOf(suiteAccessToken)), body, CorpToken.class);
    }

    public PermanentCode getPermanentCode(String suiteAccessToken, String authCode) {
        return post("/cgi-bin/service/get_permanent_code?suite_access_token={token}",
                ImmutableMap.of("token", String.valueOf(suiteAccessToken)),
                Collections.singletonMap("auth_code", authCode), PermanentCode.class);
    }

    public AuthInfo getAuthInfo(String suiteAccessToken, String authCorpId, String permanentCode) {
        Map<String, String> body = new HashMap<>();
        body.put("auth_corpid", authCorpId);
        body.put("permanent_code", permanentCode);
        return post("/cgi-bin/service/get_auth_info?suite_access_token={token}",
                ImmutableMap.of("token", String.valueOf(suiteAccessToken)), body, AuthInfo.class);
    }
}
