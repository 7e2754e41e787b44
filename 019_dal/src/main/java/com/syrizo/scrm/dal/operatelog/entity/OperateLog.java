/*
 * Records one user action by module and page, with a numeric type and a free-text comment.
 */
package com.syrizo.scrm.dal.operatelog.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 操作日志
 */
@Table(name = "operate_log")
@Getter
@Setter
public class OperateLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String module;

    private String page;

    /**
     * A Byte, so only small type codes fit.
     */
    private Byte type;

    private String comment;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
