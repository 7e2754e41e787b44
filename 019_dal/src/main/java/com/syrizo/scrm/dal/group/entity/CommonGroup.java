/*
 * Maps one row of common_group for tk.mybatis; Lombok generates the getters and setters, and the
 * database fills the id on insert.
 */
package com.syrizo.scrm.dal.group.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 通用分组
 */
@Table(name = "common_group")
@Getter
@Setter
public class CommonGroup {
    /**
     * Leave this null on a new row; the identity column supplies it after insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String type;

    private Long pid;

    private String name;

    private Integer seq;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
