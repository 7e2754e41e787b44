/*
 * Builds one contact hit for a conversation search response, with Lombok @Data generating the
 * accessors. from() copies identity, remark, avatar and company fields from a UserContactInfo,
 * fixes the talker type to CONTACT, and records in hitNames which fields contained the query text.
 * The conversation id, last message digest and send time are not set by from().
 */
package com.syrizo.scrm.chat.dto.conversation;

import cn.mirevo.wework.sdk.enums.TalkerType;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;

import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * contact search response DTO
 * </p>
 *
 */
@Data
public class ContactSearchRespDto {
    private String talkerId;
    private String talkerName;
    private String talkerRemark;
    private Integer talkerType;
    private String avatar;
    private String remark;
    private String corpName;
    private String corpFullName;
    private Integer externalType;
    private Integer type;
    private String conversationId;
    private List<String> hitNames;
    private String lastMsgDigest;
    private Date lastMsgSendTime;

    /**
     * convert  UserContactInfo to ContactSearchRespDto
     * @param weworkContact contact to copy from
     * @param query search text checked against the talker name
     */
    public void from(UserContactInfo weworkContact,String query){
        this.setTalkerId(weworkContact.getContactId());
        this.setTalkerName(weworkContact.getOriginName());
        // The contact's remark is written to both remark and talkerRemark, so the two fields
        // always match after from().
        this.setRemark(weworkContact.getRemark());
        this.setTalkerRemark(weworkContact.getRemark());
        this.setTalkerType(TalkerType.CONTACT.getValue());
        this.setAvatar(weworkContact.getAvatar());
        // The contact's external type goes into type, while the separate externalType field is
        // left as it was.
        this.setType(weworkContact.getExternalType());
        this.setCorpName(weworkContact.getCorpName());
        this.setCorpFullName(weworkContact.getCorpFullName());
        // hitNames is replaced on each call, so hits from an earlier from() call never carry over.
        this.hitNames = Lists.newArrayList();
        // the query is matched literally and case-insensitively
        Pattern pattern = Pattern.compile(query, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // find() looks for the query anywhere in the name, e.g. query "ann" against talkerName
        // "Joanne" adds "talkerName".
        if (pattern.matcher(this.getTalkerName()).find()){
            this.hitNames.add("talkerName");
        }
    }
}
