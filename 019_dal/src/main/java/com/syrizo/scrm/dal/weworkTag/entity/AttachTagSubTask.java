package com.syrizo.scrm.dal.weworkTag.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 批量打标签子任务，一个员工与客户一行
 */
@Table(name = "attach_tag_sub_task")
@Getter
@Setter
public class AttachTagSubTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * Id of the parent attach_tag_task row; each member and contact pair under it gets its own
     * row.
     */
    private Long taskId;

    private String weworkUserNum;

    private String contactId;

    private Integer status;

    /**
     * Failure text kept per row.
     */
    private String errorMsg;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
