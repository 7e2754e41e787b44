/*
 * Entity for vip_wework_authorize_account linking a business and a member number to an account
 * num. online is an Integer flag that VipWeworkAuthorizeAccountMapper.updateOnline sets by num.
 */
package com.syrizo.scrm.dal.vip.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 开通 VIP 的企微账号
 */
@Table(name = "vip_wework_authorize_account")
@Getter
@Setter
public class VipWeworkAuthorizeAccount {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The key updateOnline targets, rather than the numeric id.
     */
    private String num;

    private Long bizId;

    private String weworkUserNum;

    private Integer online;
}
