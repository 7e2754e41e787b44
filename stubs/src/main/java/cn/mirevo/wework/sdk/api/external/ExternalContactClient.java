/* Stand-in for the WeChat Work SDK (outside code): the customer client, calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactRemark;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ExternalContactClient extends WeworkApiSupport {

    /** A customer's details with one page of the members who have the customer; the cursor is null after the last page. */
    public cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp getDetail(String corpId, String externalUserId, String cursor) {
        Map<String, String> vars = new HashMap<>();
        vars.put("id", externalUserId);
        vars.put("cursor", cursor == null ? "" : cursor);
        cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp resp = getForCorp(
                "/cgi-bin/externalcontact/get?access_token={token}&external_userid={id}&cursor={cursor}", corpId, vars,
                cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp.class);
        if (resp.getNextCursor() != null && resp.getNextCursor().isEmpty()) {
            resp.setNextCursor(null);
        }
        return resp;
    }

    /** The external user ids of a member's customers. */
    public java.util.List<String> list(String corpId, String userId) {
        JsonNode answer = getForCorp("/cgi-bin/externalcontact/list?access_token={token}&userid={userid}", corpId,
                java.util.Collections.singletonMap("userid", userId), JsonNode.class);
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (JsonNode id : answer.path("external_userid")) {
            ids.add(id.asText());
        }
        return ids;
    }

    /** Sets a member's remark, description and remark mobiles for a customer. */
    public void remark(String corpId, ExternalContactRemark remark) {
        postForCorp("/cgi-bin/externalcontact/remark", corpId, remark, JsonNode.class);
    }

    /** The corp's external user id of a WeChat user (unionid, with an openid of the same subject); 84084 when not a customer. */
    public String unionIdToExternalUserId(String corpId, String unionId, String openId) {
        Map<String, String> body = new HashMap<>();
        body.put("unionid", unionId);
        body.put("openid", openId);
        return postForCorp("/cgi-bin/externalcontact/unionid_to_external_userid", corpId, body, JsonNode.class).path("external_userid").asText(null);
    }
}
