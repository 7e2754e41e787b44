/*
 * Maps one row of wework_chat_room_remark: a named remark for customer groups per merchant and
 * corp, with a use count, soft-delete flag and audit fields.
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
 * 客户群备注
 */
@Table(name = "wework_chat_room_remark")
@Getter
@Setter
public class WeworkChatRoomRemark {
    /**
     * Identity column; the remark relation table refers to remarks by this numeric id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String name;

    /** 被群使用的次数 */
    private Long useCount;

    /**
     * Soft-delete flag; rows are marked rather than removed.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
