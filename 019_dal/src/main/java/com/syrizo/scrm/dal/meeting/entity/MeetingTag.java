/*
 * Maps one meeting_tag row, a tag to be put on customers for a meeting, whether for booking or for
 * entering the room. It also turns a list of these rows into tag-group DTOs.
 */
package com.syrizo.scrm.dal.meeting.entity;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议要给客户打的企微标签；type 0-预约(订阅)标签 1-进入直播间标签
 */
@Data
@Table(name = "meeting_tag")
public class MeetingTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String num;

    /** 会议编号(meeting.num) */
    private String meetingId;

    /** 0-预约标签 1-进入直播间标签 */
    private Integer type;

    private String tagGroupId;

    private String tagGroupName;

    /** 企微标签 id */
    private String tagId;

    private String tagName;

    /** 创建成员编号 */
    private String createBy;

    private String createByName;

    private Date createTime;

    private Date updateTime;

    /**
     * 按标签组归并：保持标签出现的顺序，每组一个 TagGroupParams，组内为该组的标签(id 为企微标签 id)；
     * 空列表得到空集合。
     */
    public static Collection<TagGroupParams> convertPOToDto(List<MeetingTag> tags) {
        // A LinkedHashMap keeps groups in the order their first tag appears; e.g. tags A(g1),
        // B(g2), C(g1) give g1:[A, C] then g2:[B].
        Map<String, TagGroupParams> groups = new LinkedHashMap<>();
        // A null list returns the empty map's values, not null, so callers can iterate without a
        // check.
        if (tags == null) {
            return groups.values();
        }
        for (MeetingTag tag : tags) {
            // The group is created from the first tag seen for that group id, so its name comes
            // from that tag, and later tags only add to the list. Tags with a null group id all
            // share one group.
            TagGroupParams group = groups.computeIfAbsent(tag.getTagGroupId(),
                    k -> new TagGroupParams(tag.getTagGroupId(), tag.getTagGroupName(), Lists.newArrayList()));
            WeworkTagParams tagParams = new WeworkTagParams();
            tagParams.setId(tag.getTagId());
            tagParams.setName(tag.getTagName());
            group.getWeworkTags().add(tagParams);
        }
        return groups.values();
    }
}
