/*
 * Stores one fan of an official account. The fan is identified by appId plus openId, carries
 * unionId and uniqueId, and can be linked to a customer record through customerNum.
 */
package com.syrizo.scrm.dal.official.fans.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 公众号粉丝
 */
@Table(name = "official_account_fans")
@Getter
@Setter
public class OfficialAccountFans {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String appId;

    private String openId;

    /**
     * Stored next to openId, which is scoped to a single appId.
     */
    private String unionId;

    private String uniqueId;

    private String nickname;

    private Integer isInBlacklist;

    /**
     * Stored as a string; OfficialAccountFansMapper.batchUpdateCustomer writes rows of this type
     * in bulk.
     */
    private String customerNum;
}
