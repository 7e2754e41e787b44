/*
 * Maps sop_template rows with Lombok accessors and toString. isEnabled and isDeleted are boxed
 * Integer flags, so they can be null on an object built in code. Check them for null before
 * unboxing, and do not compare them with ==, which tests references rather than values.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SOP 模板
 */
@Table(name = "sop_template")
@Getter
@Setter
@ToString
public class SopTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 编号 */
    private String num;

    private Long bizId;

    private String templateName;

    /** 是否启用 0:否 1:是 */
    private Integer isEnabled;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
