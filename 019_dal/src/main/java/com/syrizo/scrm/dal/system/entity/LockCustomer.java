package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业锁客配置，每个企业一条
 */
@Table(name = "lock_customer")
@Getter
@Setter
public class LockCustomer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /**
     * queryLockCustomer looks the row up by corpId alone, which relies on there being one row per
     * enterprise.
     */
    private String corpId;

    /** 是否开启锁客 0 否 1 是 */
    private Integer state;

    /** 分配添加员工：0 第一个 1 最后一个 其他 随机 */
    private Integer addRule;

    /** 分配成单员工：0 第一个 1 最后一个 其他 随机 */
    private Integer orderRule;

    /** 是否按成单员工分配 0 否 1 是 */
    private Integer orderState;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
