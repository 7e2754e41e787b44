/*
 * Entity for tel_task_detail_room. Each row links one detail, by its numeric taskDetailId, to a
 * single roomId, so a detail invited to several groups has several rows.
 */
package com.syrizo.scrm.dal.telAddFriend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 电话加好友明细的邀请入群
 */
@Table(name = "tel_task_detail_room")
@Getter
@Setter
public class TelTaskDetailRoom {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * Refers to the detail by its numeric id rather than a business number.
     */
    private Long taskDetailId;

    private String roomId;

    private Long createBy;

    private Date createTime;
}
