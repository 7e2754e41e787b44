package com.syrizo.scrm.meeting.dto.request;

import java.util.List;

import lombok.Data;

/**
 * 修改会议直播间的私密设置
 */
@Data
public class UpdateLiveRequestDto {

    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 0 公开，1 密码进入，2 指定学员进入
     */
    private Integer isPrivate;

    /**
     * 指定学员时，学员在百家云的用户id
     */
    private List<String> studentUserIds;
}
