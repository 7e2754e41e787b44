/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's add_corp_tag (tags to add, to a group given by id, or named or made). */
package cn.mirevo.wework.sdk.entity.external.croptag;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class AddCorpTagParams {
    /** The group to add the tags to; when given, the group name is not used. */
    @JsonProperty("group_id")
    private String groupId;
    @JsonProperty("group_name")
    private String groupName;
    @JsonProperty("tag")
    private List<CorpTag> tagList;
}
