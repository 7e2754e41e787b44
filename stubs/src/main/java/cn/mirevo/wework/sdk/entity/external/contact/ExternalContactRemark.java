/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's externalcontact/remark (a member's remark, description and remark mobiles for a customer). */
package cn.mirevo.wework.sdk.entity.external.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ExternalContactRemark {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("external_userid")
    private String externalUserId;
    private String remark;
    private String description;
    @JsonProperty("remark_mobiles")
    private List<String> remarkMobiles;
}
