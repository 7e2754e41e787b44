/*
 * Maps one row of wework_chat_room: a customer group with its external group id, owner, name,
 * notice, status, dismissal flag and build time.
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
 * 客户群
 */
@Table(name = "wework_chat_room")
@Getter
@Setter
public class WeworkChatRoom {
    /**
     * Identity column filled by the database; weworkRoomId, not this id, is the group's external
     * key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String weworkRoomId;

    /**
     * owner is a plain String id of the group owner, not a reference to another entity.
     */
    private String owner;

    private String name;

    private String notice;

    private Integer status;

    /**
     * isDismiss and status are nullable Integer flags stored as given.
     */
    private Integer isDismiss;

    private Date buildRoomTime;

    private Date createTime;

    private Date updateTime;
}
