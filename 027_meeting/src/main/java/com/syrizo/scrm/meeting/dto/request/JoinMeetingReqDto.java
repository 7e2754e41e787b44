/*
 * Request for a meeting's join list with filters, paging and a free-text query. convertToParam
 * maps it to a QueryJoinMeetingParam, turning the source label into a type code and the page into
 * an offset.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.MeetingSource;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class JoinMeetingReqDto {
    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 搜索参数
     */
    private String weworkUserNum;

    /**
     * 搜索参数
     */
    private Integer joinStatus;

    /**
     * 搜索参数
     */
    private Integer sendStatus;

    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 来源
     */
    private String source;

    /**
     * 搜索关键字
     */
    private String query;

    /**
     * These display labels are compared with the incoming source text in convertToParam.
     */
    private static final String FROM_WEWORK_USER = "企业微信好友";

    public static final String FROM_OTHER_CHANNEL = "其他外部邀请";

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议id错误");
    }

    public QueryJoinMeetingParam convertToParam(Long bizId, String corpId) {
        QueryJoinMeetingParam param = new QueryJoinMeetingParam();
        param.setBizId(bizId);
        param.setCorpId(corpId);
        param.setMeetingId(meetingId);
        param.setJoinStatus(joinStatus);
        param.setSendStatus(sendStatus);
        param.setWeworkUserNum(weworkUserNum);
        param.setQuery(query);

        if (StringUtils.isNotBlank(source)) {
            // The test is label.contains(source), so a fragment of a label also selects that type.
            // The first label is tried before the second, and text that matches neither label is
            // passed on as a raw source.
            if (FROM_WEWORK_USER.contains(source)) {
                param.setSourceType(MeetingSource.WEWORK_FRIEND.getValue());
            } else if (FROM_OTHER_CHANNEL.contains(source)) {
                param.setSourceType(MeetingSource.OTHER_EXTERNAL.getValue());
            } else {
                param.setSource(source);
            }
        }
        // mobile is set only when the query looks like a phone number, while contactName always
        // gets the query, so a phone query fills both.
        if (MobileUtils.isPhone(query)) {
            param.setMobile(query);
        }
        param.setContactName(query);
        if (Objects.nonNull(pageDto)) {
            // pageNum counts from 1: pageNum 3 with pageSize 20 gives offset 40 and limit 20.
            // Without a pageDto, offset and limit stay unset.
            param.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            param.setLimit(pageDto.getPageSize());
        }
        return param;
    }
}
