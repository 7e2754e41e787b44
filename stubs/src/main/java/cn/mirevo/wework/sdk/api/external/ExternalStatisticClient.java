/* Stand-in for the WeChat Work SDK (outside code): the customer-contact statistics client (member behaviour, group chats by owner), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.statistic.BehaviorData;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupChatStatisticParam;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupStatisticResult;
import cn.mirevo.wework.sdk.entity.external.statistic.UserBehaviorParams;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class ExternalStatisticClient extends WeworkApiSupport {

    /** The members' figures, one entry a day of the period. */
    public List<BehaviorData> getUserBehaviorData(String corpId, UserBehaviorParams params) {
        JsonNode node = postForCorp("/cgi-bin/externalcontact/get_user_behavior_data", corpId, params, JsonNode.class);
        List<BehaviorData> list = new ArrayList<>();
        for (JsonNode day : node.path("behavior_data")) {
            list.add(JacksonUtils.getInstance().convertValue(day, BehaviorData.class));
        }
        return list;
    }

    /** Group chat figures of each owner asked about. */
    public GroupStatisticResult getGroupStatisticData(String corpId, GroupChatStatisticParam params) {
        return JacksonUtils.getInstance().convertValue(postForCorp("/cgi-bin/externalcontact/groupchat/statistic", corpId, params, JsonNode.class),
                GroupStatisticResult.class);
    }
}
