/*
 * Maps one click row. A join record points to it by acquisitionClickRecordId, and the click points
 * back to the share record whose short link was followed.
 */
package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 获客链接的一次点击（经分享记录的短链跳转），num 带在跳转的 state（CA_num）里
 */
@Table(name = "wework_customer_acquisition_click_record")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisitionClickRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /**
     * Ties the click to a share record, and through that record's customerAcquisitionLinkId to a
     * link.
     */
    private Long customerAcquisitionShareRecordId;

    private Date clickTime;

    private Date createTime;

    private Date updateTime;
}
