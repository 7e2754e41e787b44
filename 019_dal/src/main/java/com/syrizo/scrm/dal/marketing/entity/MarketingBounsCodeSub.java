/*
 * Maps one code of a code set in marketing_bouns_code_sub, linked to its set by codeId, with
 * content holding the code text. Beside status, the columns marketingId, marketingType, contactId,
 * contactName and sendTime describe the send once the code has gone out.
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
 * 奖励码集里的一个码；status 0 未发放，1 已发放
 */
@Table(name = "marketing_bouns_code_sub")
@Getter
@Setter
public class MarketingBounsCodeSub {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long codeId;

    private String content;

    private Integer status;

    private Long marketingId;

    private Integer marketingType;

    private String contactId;

    private String contactName;

    private Date sendTime;

    private Long createBy;

    private Date createTime;
}
