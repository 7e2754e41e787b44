/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's mark_tag (tags a member adds to / removes from a customer). */
package cn.mirevo.wework.sdk.entity.external.croptag;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class MarkTagParams {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("external_userid")
    private String externalUserId;
    @JsonProperty("add_tag")
    private List<String> addTagIds;
    @JsonProperty("remove_tag")
    private List<String> removeTagIds;
}
