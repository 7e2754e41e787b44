/* Stand-in for the WeChat Work SDK (outside code): a customer group chat's details, the group_chat of externalcontact/groupchat/get. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ChatDetailInfo {
    @JsonProperty("chat_id")
    private String chatId;
    private String name;
    private String owner;
    @JsonProperty("create_time")
    private Long createTime;
    private String notice;
    @JsonProperty("member_list")
    private List<ChatMember> memberList;
    @JsonProperty("admin_list")
    private List<AdminUser> adminList;
}
