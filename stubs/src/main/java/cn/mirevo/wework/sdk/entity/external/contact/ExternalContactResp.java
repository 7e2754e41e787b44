/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's externalcontact/get, the members who have the customer. */
package cn.mirevo.wework.sdk.entity.external.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ExternalContactResp {
    @JsonProperty("external_contact")
    private ExternalContactInfo externalContact;
    @JsonProperty("next_cursor")
    private String nextCursor;
    @JsonProperty("follow_user")
    private List<FollowUser> followUserList;
}
