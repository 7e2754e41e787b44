/* Stand-in for the WeChat Work SDK (outside code): the department API client, calling WeChat Work's department API at qyapi.api.url with the access token it is handed. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.contact.department.Department;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class DepartmentApi extends WeworkApiSupport {

    /** The department and all below it; a null id lists the whole corp. */
    public List<Department> list(String accessToken, Integer id) {
        Map<String, String> vars = new HashMap<>();
        vars.put("token", String.valueOf(accessToken));
        vars.put("id", id == null ? "" : String.valueOf(id));
        JsonNode answer = get("/cgi-bin/department/list?access_token={token}&id={id}", vars, JsonNode.class);
        List<Department> departments = new ArrayList<>();
        for (JsonNode node : answer.path("department")) {
            departments.add(JacksonUtils.getInstance().convertValue(node, Department.class));
        }
        return departments;
    }

    /** Creates a department and gives its id. */
    public Integer create(String accessToken, Department department) {
        JsonNode answer = post("/cgi-bin/department/create?access_token={token}",
                java.util.Collections.singletonMap("token", String.valueOf(accessToken)), department, JsonNode.class);
        return answer.path("id").isMissingNode() ? null : answer.path("id").asInt();
    }

    /** Deletes a department. */
    public void delete(String accessToken, Integer id) {
        Map<String, String> vars = new HashMap<>();
        vars.put("token", String.valueOf(accessToken));
        vars.put("id", String.valueOf(id));
        get("/cgi-bin/department/delete?access_token={token}&id={id}", vars, JsonNode.class);
    }
}
