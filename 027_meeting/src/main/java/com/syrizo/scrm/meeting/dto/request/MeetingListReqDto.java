/*
 * Query request for the meeting list. validate() rejects malformed filters. convertToParams() then
 * copies the filters and the caller-supplied biz, corp and id sets into a data-layer query,
 * turning paging into an offset and a limit. Call validate() first, because the conversion itself
 * checks nothing.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.dal.meeting.dto.QueryMeetingListParam;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class MeetingListReqDto {
    private String title;
    private String updateName;
    private Integer type;

    /**
     * 后端详情使用
     */
    private Integer isPushType;
    private Integer status;

    /**
     * Defaults to 1 when the client omits it.
     */
    private int isNeedStatics = NumberUtils.INTEGER_ONE;

    private Integer sendStatus;

    private String weworkContactId;
    private PageDto pageDto;

    public void validate() {
        if (StringUtils.isNotBlank(title)) {
            // The check is strict less-than, so at most 49 characters pass; a blank title skips
            // the check.
            Preconditions.checkArgument(title.length() < 50, "标题不能超过50个字符");
        }
        if (Objects.nonNull(type)) {
            Preconditions.checkArgument(type == 1 || type == 2, "类型错误");
        }
        if (Objects.nonNull(status)) {
            // The check treats a null from MeetingStatus.get as an unknown code, so any status not
            // in the enum fails here.
            Preconditions.checkArgument(MeetingStatus.get(status) != null, "状态错误");
        }
    }

    public QueryMeetingListParam convertToParams(Long bizId, String corpId, Set<Long> updateIds, Set<Long> userIds) {
        QueryMeetingListParam param = new QueryMeetingListParam();
        param.setBizId(bizId);
        param.setCorpId(corpId);
        param.setTitle(title);
        param.setUpdateIds(updateIds);
        param.setType(type);
        param.setPushType(isPushType);
        if (status != null) {
            // A single requested status becomes a one-element set; with no status the list stays
            // unset.
            param.setStatusList(Sets.newHashSet(status));
        }
        if (Objects.nonNull(pageDto)) {
            // Pages are 1-based: pageNum 3 with pageSize 20 gives offset 40 and limit 20. Without
            // a pageDto, neither offset nor limit is set.
            param.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            param.setLimit(pageDto.getPageSize());
        }
        param.setUserIds(userIds);
        return param;
    }
}
