/*
 * Request for one meeting's join details by member account. convertToParam copies it into a
 * QueryJoinMeetingParam for the data layer.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;

import java.util.Objects;

import lombok.Data;

@Data
public class JoinMeetingDetailByMemberReqDto {
    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 企业微信成员账号
     */
    private String weworkUserNum;


    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议id不能为空");
    }

    /**
     * bizId and corpId come from the caller, not the request body. No paging is set, and
     * validate() is not called here, so a null meetingId is copied as is.
     */
    public QueryJoinMeetingParam convertToParam(Long bizId, String corpId) {
        QueryJoinMeetingParam param = new QueryJoinMeetingParam();
        param.setBizId(bizId);
        param.setCorpId(corpId);
        param.setMeetingId(meetingId);
        param.setWeworkUserNum(weworkUserNum);
        return param;
    }
}
