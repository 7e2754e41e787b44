/*
 * Maps one row of wework_contact_num_log, a member's total contact count on one day, which
 * WeworkContactNumLogMapper sums across members per day.
 */
package com.syrizo.scrm.dal.contactAnalyse.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员每日的客户总数；statisticDate 为 yyyy-MM-dd
 */
@Table(name = "wework_contact_num_log")
@Getter
@Setter
public class WeworkContactNumLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    /**
     * Kept as yyyy-MM-dd text to match the day strings the mapper is given.
     */
    private String statisticDate;

    private Integer contactNum;

    private Date createTime;
}
