/*
 * Maps one meeting_bjy_student_info row, which records a student's bjy user id for a mobile number
 * within a merchant's room.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "meeting_bjy_student_info")
public class MeetingBjyStudentInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String roomId;

    private String mobile;

    /** 百家云学员用户 id */
    private String bjyUserId;

    private Integer isDeleted;

    private Date createTime;
}
