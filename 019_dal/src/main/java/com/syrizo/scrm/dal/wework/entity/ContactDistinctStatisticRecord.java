/*
 * Maps one row of contact_distinct_statistic_record: a merchant's deduplicated customer figures
 * for one statistic date, with total, new and deleted counts.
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
 * 商户每日去重后的客户数
 */
@Table(name = "contact_distinct_statistic_record")
@Getter
@Setter
public class ContactDistinctStatisticRecord {
    /**
     * The database assigns id on insert through identity generation; new rows leave it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /**
     * Year, month and week sit beside statisticDate as their own columns for period filtering.
     */
    private Integer year;

    private Integer month;

    private Integer week;

    private Date statisticDate;

    /**
     * total, newTotal and delTotal are kept as three stored counts; none is derived from the
     * others here.
     */
    private Integer total;

    private Integer newTotal;

    private Integer delTotal;

    private Date createTime;

    private Date updateTime;
}
