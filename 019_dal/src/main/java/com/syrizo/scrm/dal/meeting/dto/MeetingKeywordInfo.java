/*
 * Extends MeetingKeyword so one type serves both a keyword group, whose keywordInfos list holds
 * its children, and a single child keyword inside that list.
 */
package com.syrizo.scrm.dal.meeting.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeyword;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 关键词组及其关键词：作为组时用 groupId/groupName/keywordInfos，作为组内一个关键词时用继承来的
 * id/name/groupId；isDel 为 true 表示编辑时删除该关键词
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MeetingKeywordInfo extends MeetingKeyword {
    private String groupName;

    private List<MeetingKeywordInfo> keywordInfos;

    private Boolean isDel;

    private PageDto pageDto;
}
