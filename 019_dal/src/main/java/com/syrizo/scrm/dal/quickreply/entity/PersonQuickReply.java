/*
 * Row of person_quick_reply, mapped by tk.mybatis through @Table and @Id. The id is generated by
 * the database on insert, and PersonQuickReplyMapper.insertReply writes it back into the object.
 * Lombok supplies only getters and setters, so equality is by reference.
 */
package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 个人快捷回复：groupId 为个人分组（person_quick_reply_org）id，count 为使用次数
 */
@Table(name = "person_quick_reply")
@Getter
@Setter
public class PersonQuickReply {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Key for PersonQuickReplyMapper.queryByNum and queryByNums, always together with userId and
     * corpId.
     */
    private String num;

    private Long bizId;

    private String corpId;

    private Long userId;

    private Long groupId;

    private String title;

    private String content;

    private Integer count;

    private Date lastTime;

    private Integer isTop;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
