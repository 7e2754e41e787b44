/* Stand-in for the WeChat Work SDK (outside code): the corp customer-tag client (add, rename, delete, mark), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagResp;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.UpdateCorpTagParams;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ExternalTagClient extends WeworkApiSupport {

    public AddCorpTagResp add(String corpId, AddCorpTagParams params) {
        return postForCorp("/cgi-bin/externalcontact/add_corp_tag", corpId, params, AddCorpTagResp.class);
    }

    public void markTag(String corpId, MarkTagParams params) {
        postForCorp("/cgi-bin/externalcontact/mark_tag", corpId, params, JsonNode.class);
    }

    /** Renames a tag or a tag group (the params' id is either). */
    public void update(String corpId, UpdateCorpTagParams params) {
        postForCorp("/cgi-bin/externalcontact/edit_corp_tag", corpId, params, JsonNode.class);
    }

    /** Deletes tag groups (with their tags) and tags; either list may be null. */
    public void delete(String corpId, List<String> groupIds, List<String> tagIds) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (groupIds != null) {
            body.put("group_id", groupIds);
        }
        if (tagIds != null) {
            body.put("tag_id", tagIds);
        }
        postForCorp("/cgi-bin/externalcontact/del_corp_tag", corpId, body, JsonNode.class);
    }
}
