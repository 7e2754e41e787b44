/*
 * Response holding selection parameters: a count and sex, room, marketing-plan and stage lists, an
 * add-time window, and include and exclude tag lists joined by a tag condition.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.dal.meeting.dto.MeetingBaseInfo;
import com.syrizo.scrm.meeting.dto.MeetingTagInfo;
import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Set;

@Data
public class SelectParamRespDto {
    private Integer count;
    private Integer sex;
    private List<MeetingBaseInfo> roomInfos;
    private List<MeetingBaseInfo> marketingPlans;
    private Date addStartTime;
    private Date addEndTime;
    private List<MeetingBaseInfo> stageInfos;
    private Integer tagCondition;
    private List<MeetingTagInfo> includeTags;
    private List<MeetingTagInfo> excludeTags;
    /**
     * A Set, so a repeated contact id is kept once.
     */
    private Set<String> excludeContactIds;
}
