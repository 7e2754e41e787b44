/* Stand-in for the WeChat Work SDK (outside code): a tag a member put on a customer, as WeChat's externalcontact/get lists it. */
package cn.mirevo.wework.sdk.entity.external.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Tag {
    @JsonProperty("group_name")
    private String groupName;
    @JsonProperty("tag_name")
    private String tagName;
    @JsonProperty("tag_id")
    private String tagId;
    private Integer type;
}
