/*
 * Defines data access for links between meeting customers and orders: generic CRUD plus a query
 * for order ids still in a given status that were placed before a cut-off time.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerOrderRelation;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Takes the status as a parameter, so the caller chooses which code means waiting for payment.
 */
public interface MeetingCustomerOrderRelationMapper extends Mapper<MeetingCustomerOrderRelation> {

    /** 在 time 之前下单、仍是 status(待支付)的直播订单 id */
    List<String> queryWaitPayByTime(@Param("time") Date time, @Param("status") Integer status);
}
