/*
 * Maps one row of wework_room_join_quit_log, a join or quit event in a customer group along with
 * how many members changed. The join-quit mapper counts these rows per group or per day for groups
 * owned by given members.
 */
package com.syrizo.scrm.dal.contactAnalyse.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户群进群/退群日志：进群行 isDeleted 为 0（joinTime），退群行为 1（quitTime）
 */
@Table(name = "wework_room_join_quit_log")
@Getter
@Setter
public class WeworkRoomJoinQuitLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String weworkRoomId;

    /** 群主成员唯一标识 */
    private String ownerId;

    /** 变动的成员数 */
    private Integer memChangeNum;

    private Date joinTime;

    private Integer joinScene;

    private Date quitTime;

    private Integer quitScene;

    /**
     * Decides which time and scene pair is filled in a row; the other pair is not used for that
     * row.
     */
    private Integer isDeleted;

    private Date createTime;
}
