package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 获客链接
 */
@Table(name = "wework_customer_acquisition_link")
@Getter
@Setter
public class WeworkCustomerAcquisitionLink {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
