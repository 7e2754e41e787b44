/*
 * Holds the filters and the offset and limit paging window used when reading a meeting's
 * attendance and notice details.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 会议参会/通知明细的查询条件；为空的条件不参与过滤。
 * type 见 MeetingCountType(1-预计通知 2-实际通知 3-入会 4-未入会)；内部会议按 remindId 查提醒明细，
 * isSend 为 1 时只算已发送的提醒
 */
@Data
public class QueryJoinMeetingParam {
    private Long bizId;

    private String corpId;

    private Long meetingId;

    private Integer type;

    private Integer joinStatus;

    private Integer sendStatus;

    /**
     * Number of the inviting member, the same kind of value as weworkUserNum in the meeting DTOs.
     */
    private String weworkUserNum;

    /** 搜索关键字 */
    private String query;

    /** 客户手机号(query 是手机号时) */
    private String mobile;

    /** 客户名称 */
    private String contactName;

    /** 来源类型, 见 MeetingSource */
    private Integer sourceType;

    /** 按渠道名称匹配的来源 */
    private String source;

    private Long remindId;

    private Integer isSend;

    private Integer offset;

    private Integer limit;

    /**
     * Sets only bizId, corpId and meetingId. Type, paging and every other field stay null until
     * the caller sets them.
     */
    public static QueryJoinMeetingParam build(Long bizId, String corpId, Long meetingId) {
        QueryJoinMeetingParam param = new QueryJoinMeetingParam();
        param.setBizId(bizId);
        param.setCorpId(corpId);
        param.setMeetingId(meetingId);
        return param;
    }
}
