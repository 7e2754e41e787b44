/*
 * Table row in call_account_seat for one seat number of an outbound line, linked to its line by
 * callAccountId. occupyBizId and occupyBizName record which merchant holds the seat.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼线路的坐席号码
 */
@Table(name = "call_account_seat")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallAccountSeat {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    /**
     * Id of the call_account row this seat belongs to; CallAccountSeatCriteria filters on it.
     */
    private Long callAccountId;

    private Integer wayType;

    /** 坐席编号 */
    private String seat;

    /** 外显号 */
    private String phone;

    /** 归属地 */
    private String city;

    /** 占用的商户，未占用为空 */
    private Long occupyBizId;

    /**
     * Name of the merchant in occupyBizId, stored on the seat row itself.
     */
    private String occupyBizName;

    /** 运营账号 */
    private String createBy;

    private Date createTime;

    private String updateBy;

    private Date updateTime;
}
