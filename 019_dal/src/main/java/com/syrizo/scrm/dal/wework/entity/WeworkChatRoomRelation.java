/*
 * Maps one row of wework_chat_room_relation: one member of a customer group, either an employee or
 * an external contact, with names, join details, owner and admin flags and a quit flag.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户群成员
 */
@Table(name = "wework_chat_room_relation")
@Getter
@Setter
public class WeworkChatRoomRelation {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * weworkRoomId links the row to a group by its external id, matching
     * WeworkChatRoom.weworkRoomId.
     */
    private String weworkRoomId;

    /** 成员id：员工为weworkUserId，客户为contactId */
    private String memberId;

    private String name;

    private String groupNickname;

    /** 1 企业成员 2 外部联系人 */
    private Integer type;

    /**
     * joinScene is an Integer code and invitor a String id; both are stored as given.
     */
    private Integer joinScene;

    private Date joinTime;

    private String invitor;

    /**
     * isOwner and isAdmin are nullable Integer flags, so one row can mark the owner, an admin or
     * an ordinary member.
     */
    private Integer isOwner;

    private Integer isAdmin;

    /** 1 已退群 */
    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
