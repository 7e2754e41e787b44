/*
 * Maps one param_encry row: a params string stored under a lookup number, with a type and a
 * creation time. Only @Getter and @Setter are generated.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 按编号存放的参数(短链参数)
 */
@Table(name = "param_encry")
@Getter
@Setter
public class ParamEncry {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The key other tables point to, such as MeetingSendDetail.traceCode and
     * MeetingShareChannelRecord.num.
     */
    private String num;

    private Integer type;

    /**
     * Stored as opaque text; this class does not read its format.
     */
    private String params;

    private Date createTime;
}
