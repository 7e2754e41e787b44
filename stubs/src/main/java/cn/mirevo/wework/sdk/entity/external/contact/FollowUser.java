/* Stand-in for the WeChat Work SDK (outside code): a member who has a customer, with the member's remark and tags, as WeChat's externalcontact/get lists it. */
package cn.mirevo.wework.sdk.entity.external.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class FollowUser {
    @JsonProperty("userid")
    private String userId;
    private String remark;
    private String description;
    @JsonProperty("createtime")
    private Long createTime;
    @JsonProperty("remark_corp_name")
    private String remarkCorpName;
    @JsonProperty("add_way")
    private Integer addWay;
    @JsonProperty("oper_userid")
    private String operUserId;
    private List<Tag> tags;
    @JsonProperty("remark_mobiles")
    private List<String> remarkMobiles;
}
