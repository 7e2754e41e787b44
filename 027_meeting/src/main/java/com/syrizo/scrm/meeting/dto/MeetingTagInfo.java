/*
 * Converts between meeting-tag records and their DTO form, which extends the record type and so
 * carries the same fields. Single-tag conversion stamps a new record with the meeting, tag, tag
 * group and the current user's tenant and creator details. The batch versions loop over the single
 * conversions and return an empty mutable list on null or empty input. A separate factory builds a
 * partial DTO from a bare tag id and name.
 */
package com.syrizo.scrm.meeting.dto;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.springframework.beans.BeanUtils;

@Data
public class MeetingTagInfo extends MeetingTag {

    public static MeetingTag convertToPO(Meeting meeting, WeworkTag tag, WeworkTagGroup tagGroup, CurrentUserInfo user,
                            int type) {
        MeetingTag mt = new MeetingTag();
        // One Date is shared so the create and update times are identical on a new record.
        Date now = new Date();
        mt.setMeetingId(meeting.getNum());
        mt.setBizId(user.getBizId());
        mt.setCorpId(user.getCorpId());
        mt.setCreateBy(user.getWeworkUserNum());
        mt.setCreateByName(user.getName());
        mt.setType(type);
        mt.setCreateTime(now);
        mt.setUpdateTime(now);
        mt.setTagId(tag.getNum());
        mt.setTagName(tag.getName());
        // Every tag in a batch gets this same group id and name, whatever group the tag itself
        // belongs to.
        mt.setTagGroupId(tagGroup.getNum());
        mt.setTagGroupName(tagGroup.getGroupName());
        return mt;
    }

    public static List<MeetingTag> batchConvertToPO(Meeting meeting, List<WeworkTag> tags, WeworkTagGroup tagGroup, CurrentUserInfo user,
                            int type) {
        List<MeetingTag> mts = Lists.newArrayList();
        MeetingTag mt = null;
        if (CollectionUtils.isNotEmpty(tags)) {
            for (WeworkTag tag : tags) {
                mt = convertToPO(meeting, tag, tagGroup, user, type);
                mts.add(mt);
            }
        }
        return mts;
    }

    public static MeetingTagInfo convertPOToDto(MeetingTag source) {
        MeetingTagInfo target = new MeetingTagInfo();
        // The bean copy skips createTime, updateTime and dtos; the two times are then set directly
        // from the source, so only dtos stays unset.
        BeanUtils.copyProperties(source, target, "createTime", "updateTime", "dtos");
        target.setCreateTime(source.getCreateTime());
        target.setUpdateTime(source.getUpdateTime());
        return target;
    }

    /**
     * One tag of a customer filter: its id and name, with the group id looked up in tagId2GroupId
     * (null when the tag is not in the map).
     */
    public static MeetingTagInfo build(String tagId, String tagName, Map<String, String> tagId2GroupId) {
        MeetingTagInfo info = new MeetingTagInfo();
        info.setTagId(tagId);
        info.setTagName(tagName);
        // A null map leaves the group id null rather than failing.
        if (tagId2GroupId != null) {
            info.setTagGroupId(tagId2GroupId.get(tagId));
        }
        return info;
    }

    public static List<MeetingTagInfo> batchConvertPOToDto(List<MeetingTag> tags) {
        List<MeetingTagInfo> mts = Lists.newArrayList();
        MeetingTagInfo mt = null;
        if (CollectionUtils.isNotEmpty(tags)) {
            for (MeetingTag tag : tags) {
                mt = convertPOToDto(tag);
                mts.add(mt);
            }
        }
        return mts;
    }

}
