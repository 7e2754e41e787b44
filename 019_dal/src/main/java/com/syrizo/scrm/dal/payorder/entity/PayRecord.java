package com.syrizo.scrm.dal.payorder.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 内部支付的支付记录
 */
@Table(name = "pay_record")
@Getter
@Setter
public class PayRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String orderNum;

    private Long amount;

    private Integer status;

    private Date createTime;

    private Date updateTime;
}
