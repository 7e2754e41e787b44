/*
 * Entity mapped by tk.mybatis to tel_add_friend_task through its JPA annotations, with fields
 * matched to columns by name. The database fills id on insert. channelNums and tagIds are plain
 * strings holding comma-separated values, which callers split or join themselves.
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
 * 电话加好友任务；tagIds、channelNums 逗号分隔
 */
@Table(name = "tel_add_friend_task")
@Getter
@Setter
public class TelAddFriendTask {
    /**
     * IDENTITY generation: the database assigns the key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A separate business number, distinct from the numeric id.
     */
    private String num;

    private Long bizId;

    private String corpId;

    private String taskName;

    private Integer taskType;

    private Integer addType;

    private String channelNums;

    private String tagIds;

    private String friendRemark;

    private String welcomeJson;

    private String fileUrl;

    private Integer importCount;

    /**
     * isDistinct, isVisible and isDeleted are Integer flags rather than booleans.
     */
    private Integer isDistinct;

    private Integer isVisible;

    private Date deadline;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
