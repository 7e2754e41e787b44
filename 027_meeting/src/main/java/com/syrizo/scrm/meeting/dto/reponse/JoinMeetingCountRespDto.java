/*
 * One join record of a meeting, with names resolved. buildDto copies the log's fields and then
 * fills the display fields from the optional meeting, member and contact. Names are chosen in a
 * fixed order: the contact's name first, then the member's remark on that contact, and the log's
 * own bjy name only if both are missing. The avatar falls back to the log's the same way.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.common.enums.MeetingSource;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * 一次入会（一条进出记录）
 */
@Data
public class JoinMeetingCountRespDto {

    private Long meetingId;

    private String meetingTitle;

    private String weworkUserNum;

    private String memberNickname;

    private String customerId;

    private String customerNickname;

    private String customerAvatar;

    /**
     * The contact's number on the live-room side, copied from the log.
     */
    private String customerBjyNumber;

    private Date joinTime;

    private Date quitTime;

    /**
     * 本次参会时长
     */
    private Integer duration;

    /**
     * 入会来源：MeetingSource，或渠道 id
     */
    private Integer source;

    /**
     * Filled only when source matches a MeetingSource; otherwise it stays null, for example when
     * source holds a channel id.
     */
    private String sourceDesc;

    /**
     * One row from a join log; the contact, member and remark fill the names where they are given
     * (the remark over the contact's name, the bjy name where neither is known).
     */
    public static JoinMeetingCountRespDto buildDto(MeetingJoinQuitLog log, Meeting meeting, WeworkContact weworkContact,
                                                   WeworkUser weworkUser, Map<String, String> weworkUserNum2IdMap,
                                                   Map<String, WeworkContactRelation> weworkContactRelationMap) {
        // Only log must be non-null; meeting, member, contact and both maps may be null.
        JoinMeetingCountRespDto dto = new JoinMeetingCountRespDto();
        // Without a meeting, meetingId and meetingTitle stay null.
        if (Objects.nonNull(meeting)) {
            dto.setMeetingId(meeting.getId());
            dto.setMeetingTitle(meeting.getTitle());
        }
        dto.setWeworkUserNum(log.getWeworkUserNum());
        dto.setCustomerId(log.getContactId());
        dto.setCustomerBjyNumber(log.getBjyNumber());
        dto.setJoinTime(log.getJoinTime());
        dto.setQuitTime(log.getQuitTime());
        dto.setDuration(log.getDuration());
        dto.setSource(log.getSource());
        // A null source skips the lookup, so MeetingSource.get is never called with null.
        MeetingSource source = log.getSource() == null ? null : MeetingSource.get(log.getSource());
        if (Objects.nonNull(source)) {
            dto.setSourceDesc(source.getDesc());
        }
        if (Objects.nonNull(weworkUser)) {
            dto.setMemberNickname(weworkUser.getName());
        }
        // The contact supplies the first name and avatar; later steps may replace or backfill
        // them.
        if (Objects.nonNull(weworkContact)) {
            dto.setCustomerNickname(weworkContact.getName());
            dto.setCustomerAvatar(weworkContact.getAvatar());
        }
        // Same key scheme as the invited list: member id, underscore, contact id. For example, u1
        // mapping to 7 and contact c9 give 7_c9.
        if (Objects.nonNull(weworkUserNum2IdMap) && Objects.nonNull(weworkContactRelationMap)) {
            WeworkContactRelation relation = weworkContactRelationMap.get(weworkUserNum2IdMap.get(log.getWeworkUserNum()) + "_" + log.getContactId());
            // Any non-null remark replaces the name, even one taken from the contact.
            if (Objects.nonNull(relation) && Objects.nonNull(relation.getRemark())) {
                dto.setCustomerNickname(relation.getRemark());
            }
        }
        // This must run after the remark step; otherwise the bjy name would show even where a
        // remark exists. Example: with no contact and no remark, bjyName becomes the name.
        if (Objects.isNull(dto.getCustomerNickname())) {
            dto.setCustomerNickname(log.getBjyName());
        }
        // The avatar has no remark step, so it comes from the contact, or else from the log.
        if (Objects.isNull(dto.getCustomerAvatar())) {
            dto.setCustomerAvatar(log.getBjyAvatar());
        }
        return dto;
    }
}
