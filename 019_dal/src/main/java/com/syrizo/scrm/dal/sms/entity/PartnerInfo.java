/*
 * Row of partner_info holding a merchant's account on an outside platform, with partner keys,
 * contact details and bank account. @Builder needs @AllArgsConstructor once @NoArgsConstructor
 * exists, so both constructors are declared to keep the builder and the no-argument form. Only
 * getters and setters are generated, so toString is Object's and equality is object identity.
 */
package com.syrizo.scrm.dal.sms.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 商户在合作方平台（短信、钱包、外呼）的账号
 */
@Table(name = "partner_info")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartnerInfo {
    /**
     * Left null by the builder unless set; the database assigns it through identity generation on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String partnerId;

    private String partnerKey;

    private String secretKey;

    private String partnerName;

    private String email;

    private String mobile;

    /** 私有域名 */
    private String url;

    private String bankType;

    private String bankName;

    private String bankAccount;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
