/*
 * Response body for one departed employee, with their avatar and department nodes, counts of
 * customers and group chats still waiting for allocation or already allocated, and the departure
 * time.
 */
package com.syrizo.scrm.tranfer.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class DimissionWeworkUserRespDto {
    /**员工ID*/
    private String weworkUserId;
    /**员工名称*/
    private String weworkUserName;
    /**员工头像*/
    private String avatar;
    /**部门信息*/
    private List<List<IdAndNameDto>> nodes;
    /**待分配客户数*/
    private Integer waitAllocateCustomerCount;
    /**待分配群聊数*/
    private Integer waitAllocateRoomCount;
    /**已分配客户数*/
    private Integer allocatedCustomerCount;
    /**已分配群聊数*/
    private Integer allocatedRoomCount;
    /**离职时间*/
    private Date dimissionTime;
}
