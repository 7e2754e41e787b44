package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 会议邀约筛选条件里的一项(客户群、营销计划、客户阶段)：id 与名称
 */
@Data
public class MeetingBaseInfo {
    private String id;

    private String name;

    /**
     * The id is kept as text so one type can carry both string ids and numeric ids.
     */
    public static MeetingBaseInfo build(String id, String name) {
        MeetingBaseInfo info = new MeetingBaseInfo();
        info.setId(id);
        info.setName(name);
        return info;
    }

    /**
     * A null id stays null rather than becoming the text "null".
     */
    public static MeetingBaseInfo build(Long id, String name) {
        return build(id == null ? null : String.valueOf(id), name);
    }
}
