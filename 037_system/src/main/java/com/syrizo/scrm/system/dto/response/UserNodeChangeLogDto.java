/*
 * Plain data holder for one node change: old and new node, operator and time, with
 * Lombok-generated accessors.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.Date;

import lombok.Data;

/**
 * @description: 用户节点ID变更历史
 **/
@Data
public class UserNodeChangeLogDto {

    /**
     * 变更前节点
     */
    private String oldNode;

    /**
     * 变更后节点
     */
    private String newNode;
    /**
     * 操作人
     */
    private String operateUser;

    /**
     * Time at which the operator made the change.
     */
    private Date operateTime;
}
