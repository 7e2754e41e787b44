/*
 * Maps one code set in marketing_bouns_code. The individual codes are MarketingBounsCodeSub rows
 * that point back here through codeId.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 奖励码（兑换码）集
 */
@Table(name = "marketing_bouns_code")
@Getter
@Setter
public class MarketingBounsCode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    /**
     * Only creation is recorded: this table has no update or delete columns.
     */
    private Long createBy;

    private Date createTime;
}
