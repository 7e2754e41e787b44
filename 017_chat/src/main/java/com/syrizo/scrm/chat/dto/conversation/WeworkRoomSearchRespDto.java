/*
 * Builds the search-result view of a chat room and records which of its fields matched the query.
 * from() copies the room id and name, sets the type to chat room, then tests the name; a hit fills
 * hitMemberName and adds "talkerName" to hitNames.
 */
package com.syrizo.scrm.chat.dto.conversation;

import cn.mirevo.wework.sdk.enums.TalkerType;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

@Data
public class WeworkRoomSearchRespDto {

    @ApiModelProperty(value = "对象id")
    private String talkerId;
    @ApiModelProperty(value = "对象名称")
    private String talkerName;
    @ApiModelProperty(value = "聊天对象备注")
    private String talkerRemark;
    @ApiModelProperty(value = "对象类型，1 微信好友 2 群聊 3 个微 4 公众号")
    private Integer talkerType;
    @ApiModelProperty(value = "命中的群成员名称")
    private String hitMemberName;
    @ApiModelProperty(value = "命中的字段")
    private List<String> hitNames;
    // 对外类型
    private Integer externalType;
    // 最后聊天消息摘要
    private String lastMsgDigest;
    // 最后发送时间
    private Date lastMsgSendTime;

    /**
     * Each call replaces hitNames with a new list, so earlier hits are dropped; remark, external
     * type and last-message fields keep their values.
     */
    public void from(WeworkChatRoom weworkChatRoom, String query) {
        setTalkerId(weworkChatRoom.getWeworkRoomId());
        setTalkerName(weworkChatRoom.getName());
        setTalkerType(TalkerType.CHATROOM.getValue());
        hitNames = Lists.newArrayList();
        // the query is matched as literal text, ignoring case
        Pattern pattern = Pattern.compile(query, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // With query "a.b", the name "Team A.B" matches but "aXb" does not, because regex syntax
        // is off and case is ignored.
        if (pattern.matcher(getTalkerName()).find()) {
            setHitMemberName(getTalkerName());
            hitNames.add("talkerName");
        }
    }
}
