/*
 * Entity for vip_wework_alias_info holding a member's alias, nickname and avatar.
 * VipWeworkAliasInfoMapper reads rows by a collection of weworkId values and batch inserts or
 * updates them.
 */
package com.syrizo.scrm.dal.vip.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企微成员别名信息
 */
@Table(name = "vip_wework_alias_info")
@Getter
@Setter
public class VipWeworkAliasInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The key queryAlias matches on.
     */
    private String weworkId;

    /** 企业微信别名 */
    private String alias;

    private String nickname;

    private String avatar;
}
