/*
 * One invited contact row that joins a send detail with the member and the contact. build takes
 * its ids, statuses and times from the detail and its names and avatars from the entities. It then
 * lets the member's remark on the contact override the contact's name when both maps are given.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * 一个已邀请的客户：邀请的成员、客户，以及邀请的发送状态
 */
@Data
public class InvitedCustomerRespDto {

    private String weworkUserNum;

    private String memberNickname;

    private String memberAvatar;

    private String customerId;

    private String customerNickname;

    private String customerAvatar;

    private String customerCorpName;

    private String customerNum;

    /**
     * 发送状态（0 未发送 1 已发送）
     */
    private Integer sendStatus;

    private Date sendTime;

    /**
     * 是否入会（0 否 1 是）
     */
    private Integer joinStatus;

    /**
     * The member's remark on the contact, where there is one, replaces the contact's own name.
     */
    public static InvitedCustomerRespDto build(MeetingSendDetail detail, WeworkContact weworkContact, WeworkUser weworkUser,
                                               Map<String, String> weworkUserNum2IdMap,
                                               Map<String, WeworkContactRelation> weworkContactRelationMap) {
        // Every field is set below, except where the remark lookup finds nothing.
        InvitedCustomerRespDto dto = new InvitedCustomerRespDto();
        // The detail's member number and contact id are also the parts of the relation key below.
        dto.setWeworkUserNum(detail.getWeworkUserNum());
        dto.setCustomerId(detail.getContactId());
        dto.setSendStatus(detail.getSendStatus());
        dto.setSendTime(detail.getSendTime());
        dto.setJoinStatus(detail.getJoinStatus());
        // weworkUser and weworkContact are read without null checks, so callers must pass both.
        dto.setMemberNickname(weworkUser.getName());
        dto.setMemberAvatar(weworkUser.getAvatar());
        dto.setCustomerNickname(weworkContact.getName());
        dto.setCustomerAvatar(weworkContact.getAvatar());
        dto.setCustomerCorpName(weworkContact.getCorpName());
        dto.setCustomerNum(weworkContact.getCustomerNum());
        // Without either map, the remark step is skipped and the contact's own name stays.
        if (Objects.nonNull(weworkUserNum2IdMap) && Objects.nonNull(weworkContactRelationMap)) {
            // Key is member id, underscore, contact id. For example, member number u1 mapping to
            // id 7 and contact c9 give key 7_c9.
            WeworkContactRelation relation = weworkContactRelationMap.get(weworkUserNum2IdMap.get(detail.getWeworkUserNum()) + "_" + detail.getContactId());
            // Only a missing relation or a null remark keeps the contact's name.
            if (Objects.nonNull(relation) && Objects.nonNull(relation.getRemark())) {
                dto.setCustomerNickname(relation.getRemark());
            }
        }
        return dto;
    }
}
