/*
 * Entity for vip_wework_contact_digit_id pairing a corp and contact id with a digit id held as a
 * String. VipWeworkContactDigitIdMapper fetches one row by corpId and contactId.
 */
package com.syrizo.scrm.dal.vip.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 外部联系人的大数字 id
 */
@Table(name = "vip_wework_contact_digit_id")
@Getter
@Setter
public class VipWeworkContactDigitId {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String corpId;

    private String contactId;

    /**
     * Held as a String, not a number.
     */
    private String digitId;

    private Date createTime;
}
