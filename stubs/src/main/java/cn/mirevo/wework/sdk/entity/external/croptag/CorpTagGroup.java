/* Stand-in for the WeChat Work SDK (outside code): a corp customer tag group with its tags, as WeChat returns it. */
package cn.mirevo.wework.sdk.entity.external.croptag;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class CorpTagGroup {
    @JsonProperty("group_id")
    private String groupId;
    @JsonProperty("group_name")
    private String groupName;
    @JsonProperty("create_time")
    private Long createTime;
    private Long order;
    @JsonProperty("tag")
    private List<CorpTag> tagList;
}
