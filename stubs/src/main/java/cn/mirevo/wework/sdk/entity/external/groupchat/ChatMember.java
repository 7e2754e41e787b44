/* Stand-in for the WeChat Work SDK (outside code): a member of a customer group chat, as externalcontact/groupchat/get lists it. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ChatMember {
    @JsonProperty("userid")
    private String userId;
    /** 1 a member of the corp, 2 a customer. */
    private Integer type;
    @JsonProperty("join_time")
    private Long joinTime;
    @JsonProperty("join_scene")
    private Integer joinScene;
    private Invitor invitor;
    @JsonProperty("group_nickname")
    private String groupNickname;
    private String name;
    private String unionid;
}
