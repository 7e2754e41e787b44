/* Stand-in for the WeChat Work SDK (outside code): one attendee (a member) of a schedule. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Attendee {
    @JsonProperty("userid")
    private String userId;
}
