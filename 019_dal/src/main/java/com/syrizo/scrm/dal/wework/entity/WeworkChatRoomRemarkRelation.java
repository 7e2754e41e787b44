/*
 * Maps one row of wework_chat_room_remark_relation, linking one customer group to one remark, with
 * a soft-delete flag and audit fields; the remark name rides along for reads only.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户群与备注的关联
 */
@Table(name = "wework_chat_room_remark_relation")
@Getter
@Setter
public class WeworkChatRoomRemarkRelation {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkRoomId;

    /**
     * Refers to a WeworkChatRoomRemark by its Long id, while the group is referred to by its
     * external String id.
     */
    private Long chatRoomRemarkId;

    /** 备注名，查询时关联备注表得到 */
    @Transient
    private String remarkName;

    /**
     * Soft-delete flag; unlinking a remark can mark the row instead of removing it.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
