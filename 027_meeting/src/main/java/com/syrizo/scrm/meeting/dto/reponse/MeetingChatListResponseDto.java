/*
 * Turns one stored meeting chat record into a row for a chat listing. convertPOToDto copies
 * matching properties from the chat entity and labels the numeric role. It then takes the avatar
 * and display name from the customer map when the chat has a usable contact id, and otherwise from
 * the user map keyed by the workplace user number. The send time is set last as a long.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.dal.meeting.entity.MeetingRoomChatDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * Lombok generates the setters that BeanUtils.copyProperties uses to fill this object by matching
 * property names.
 */
@Data
public class MeetingChatListResponseDto {

    /**
     * 发送时间
     */
    private long chatTime;

    /**
     * 鹅圈字段 编号
     */
    private String bjyNumber;

    /**
     * 用户角色
     */
    private int userRole;

    private String userRoleDesc;

    /**
     * 发送内容
     */
    private String content;

    /**
     * 鹅圈字段 用户昵称
     */
    private String bjyName;

    /**
     * 用户名称
     */
    private String contactName;

    /**
     * 用户id
     */
    private String contactId;

    /**
     * 用户头像
     */
    private String avatar;

    public static MeetingChatListResponseDto convertPOToDto(MeetingRoomChatDetail chat, Map<String, WeworkContact> customerInMeetingMap, Map<String, WeworkUser> userInMeetingMap){
        MeetingChatListResponseDto result = new MeetingChatListResponseDto();
        // chatTime is skipped in the copy because it is set separately at the end from getTime().
        BeanUtils.copyProperties(chat, result, "chatTime");

        // Only roles 0, 1 and 2 get a label; any other value leaves userRoleDesc null.
        if (chat.getUserRole() == NumberUtils.INTEGER_ZERO.intValue()) {
            result.setUserRoleDesc("学员");
        } else if (chat.getUserRole() == NumberUtils.INTEGER_ONE.intValue()) {
            result.setUserRoleDesc("老师");
        } else if (chat.getUserRole() == NumberUtils.INTEGER_TWO.intValue()) {
            result.setUserRoleDesc("助教");
        }


        String contactId = chat.getContactId();
        String weworkUserNum = chat.getWeworkUserNum();
        // A blank contact id, a contact id of "-1" or a null customer map all fall through to the
        // user lookup. If neither lookup finds an entry, avatar and contactName keep whatever the
        // property copy left in them.
        if (StringUtils.isNotBlank(contactId) && !"-1".equals(chat.getContactId()) && Objects.nonNull(customerInMeetingMap)) {
            WeworkContact contact = customerInMeetingMap.get(contactId);
            if (Objects.nonNull(contact)) {
                result.setAvatar(contact.getAvatar());
                result.setContactName(contact.getName());
            }
        } else if (StringUtils.isNotBlank(weworkUserNum) && Objects.nonNull(userInMeetingMap)) {
            WeworkUser user = userInMeetingMap.get(weworkUserNum);
            if (Objects.nonNull(user)) {
                result.setAvatar(user.getAvatar());
                result.setContactName(user.getName());
            }
        }

        // A null chat time makes this line throw.
        result.setChatTime(chat.getChatTime().getTime());
        return result;
    }
}
