/* Stand-in for the WeChat Work SDK (outside code): the service provider's id conversions for customized apps (corp id to open corp id). */
package cn.mirevo.wework.sdk.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class CustomizedApi extends WeworkApiSupport {

    public String getOpenCorpId(String providerAccessToken, String corpId) {
        JsonNode answer = post("/cgi-bin/service/corpid_to_opencorpid?provider_access_token={token}",
                ImmutableMap.of("token", String.valueOf(providerAccessToken)),
                Collections.singletonMap("corpid", corpId), JsonNode.class);
        return answer.path("open_corpid").asText(null);
    }

    /** The open userids of a corp's members (batch/userid_to_openuserid). */
    public cn.mirevo.wework.sdk.entity.custmized.OpenUserIds getOpenUserIds(String accessToken, java.util.List<String> userIds) {
        return post("/cgi-bin/batch/userid_to_openuserid?access_token={token}",
                ImmutableMap.of("token", String.valueOf(accessToken)),
                Collections.singletonMap("userid_list", userIds), cn.mirevo.wework.sdk.entity.custmized.OpenUserIds.class);
    }

    /** getOpenUserIds as a map from userid to open userid. */
    public java.util.Map<String, String> getOpenUserIdMap(String accessToken, java.util.List<String> userIds) {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        java.util.List<cn.mirevo.wework.sdk.entity.custmized.OpenUserId> list = getOpenUserIds(accessToken, userIds).getOpenUserIdList();
        if (list != null) {
            for (cn.mirevo.wework.sdk.entity.custmized.OpenUserId it : list) {
                map.put(it.getUserId(), it.getOpenUserId());
            }
        }
        return map;
    }
}
