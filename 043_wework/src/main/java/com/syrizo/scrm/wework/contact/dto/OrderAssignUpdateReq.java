/*
 * Carries a batch of order numbers together with the single user ID and department ID to set as
 * the closer for those orders.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class OrderAssignUpdateReq implements Serializable {

    /**
     * 订单编号
     */
    private List<String> orderNos;
    /**
     * 成单人
     */
    private String assignUserId;
    /**
     * 成单人部门ID
     */
    private String assignDeptId;
}
