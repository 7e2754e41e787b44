/*
 * Holds one member in a meeting's sharing scope, with display name and avatar.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 会议共享范围内的成员；hidden 1 表示经部门共享而来
 */
@Data
public class MeetingWeworkUser {
    private String weworkUserNum;

    private String nickname;

    private String avatar;

    private Integer hidden;
}
