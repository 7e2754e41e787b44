package com.syrizo.scrm.dal.biz.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 会话存档开通登记
 */
@Table(name = "conversation_archive")
@Getter
@Setter
public class ConversationArchive {
    /**
     * The database generates this on insert, and updateArchive locates the row by it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String corpName;

    /** 报名人名称 */
    private String applyName;

    private String mobile;

    /** 累计报名次数 */
    private Long applyCount;

    /** 成交金额 */
    private Long dealAmount;

    private String remark;

    /** 会话存档状态, 见 ConversationArchiveStatusEnum */
    private Integer status;

    /**
     * ConArchiveModDto carries both status and statusDesc, so an edit supplies them together.
     */
    private String statusDesc;

    /** 附件 */
    private String attachments;

    /** 累计到课次数 */
    private Long realOpenCount;

    /**
     * ConArchiveModDto carries only updaterId, so an edit supplies no new userId or creatorId.
     */
    private Long userId;

    private Long creatorId;

    private Long updaterId;

    private Date createTime;

    private Date updateTime;
}
