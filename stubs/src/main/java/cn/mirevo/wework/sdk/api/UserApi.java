/* Stand-in for the WeChat Work SDK (outside code): the member API client, calling WeChat Work's user API at qyapi.api.url with the access token it is handed. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.contact.user.UserInfo;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class UserApi extends WeworkApiSupport {

    /** One member's details. */
    public UserInfo get(String accessToken, String userId) {
        return get("/cgi-bin/user/get?access_token={token}&userid={userid}",
                ImmutableMap.of("token", String.valueOf(accessToken), "userid", String.valueOf(userId)), UserInfo.class);
    }

    /** The members of a department in detail; fetchChild 1 takes its sub-departments too. */
    public List<UserInfo> list(String accessToken, Integer departmentId, Integer fetchChild) {
        JsonNode answer = get("/cgi-bin/user/list?access_token={token}&department_id={dept}&fetch_child={child}",
                ImmutableMap.of("token", String.valueOf(accessToken), "dept", String.valueOf(departmentId),
                        "child", String.valueOf(fetchChild)), JsonNode.class);
        List<UserInfo> users = new ArrayList<>();
        for (JsonNode node : answer.path("userlist")) {
            users.add(JacksonUtils.getInstance().convertValue(node, UserInfo.class));
        }
        return users;
    }

    /** Sets the departments a member is in. */
    public void updateDepartment(String accessToken, String userId, List<Integer> department) {
        Map<String, Object> body = new HashMap<>();
        body.put("userid", userId);
        body.put("department", department);
        post("/cgi-bin/user/update?access_token={token}", ImmutableMap.of("token", String.valueOf(accessToken)), body, JsonNode.class);
    }
}
