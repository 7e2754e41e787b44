/*
 * Table row in channel. No Lombok builder or constructors are declared, so instances come from the
 * implicit no-argument constructor and the setters. Rows are soft-deleted through isDeleted.
 */
package com.syrizo.scrm.dal.channel.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 渠道；bizId 为 0 的是系统（模板）渠道
 */
@Table(name = "channel")
@Getter
@Setter
public class Channel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private String description;

    private String groupNum;

    private Integer isEnabled;

    private Integer level;

    private String payGroupKey;

    private Integer isDeleted;
}
