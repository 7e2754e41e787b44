/*
 * Links a fan to a tag, with one row per pair.
 */
package com.syrizo.scrm.dal.official.fans.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 公众号粉丝的标签
 */
@Table(name = "official_account_fans_tag")
@Getter
@Setter
public class OfficialAccountFansTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Held as a String even though OfficialAccountFans.id is a Long, so lookups pass the fan id as
     * text.
     */
    private String officialAccountFansId;

    /**
     * Also held as a String.
     */
    private String officialAccountTagId;
}
