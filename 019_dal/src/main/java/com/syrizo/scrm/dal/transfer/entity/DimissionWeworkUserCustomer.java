/*
 * Entity for dimission_wework_user_customer, one row per customer of a departed member. Rows are
 * keyed in practice by corpId, weworkUserNum and weworkContactId, with takeoverUserNum, status and
 * allocateTime recording the handover.
 */
package com.syrizo.scrm.dal.transfer.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 离职成员的客户；status -1 待分配，其余取值见 TakeoverStatus
 */
@Table(name = "dimission_wework_user_customer")
@Getter
@Setter
public class DimissionWeworkUserCustomer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String weworkContactId;

    private String takeoverUserNum;

    /**
     * The waiting value here is -1, while DimissionWeworkUserRoom uses 0, so status codes must not
     * be copied between the two tables.
     */
    private Integer status;

    private Date allocateTime;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}
