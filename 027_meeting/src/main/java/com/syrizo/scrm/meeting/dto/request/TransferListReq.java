/*
 * Pages one meeting's forwarding records for a WeCom member, or for one of that member's customers
 * when contactId is set.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 客户（或内部成员）在会议中的转发记录
 */
@Data
public class TransferListReq {

    private Long meetingId;

    /**
     * 企业微信成员账号，必填
     */
    private String weworkUserNum;

    /**
     * 客户id，为空时查成员本人
     */
    private String contactId;

    private PageDto pageDto;
}
