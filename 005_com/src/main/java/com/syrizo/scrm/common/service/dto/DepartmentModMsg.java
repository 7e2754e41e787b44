/*
 * Message describing a department change for a business and corp: the users involved, the
 * department ids to remove and to add, and a msgType code.
 */
package com.syrizo.scrm.common.service.dto;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class DepartmentModMsg {
    private Long bizId;
    private String corpId;
    private Integer msgType;
    private List<UserModDto> userList;
    private Collection<Integer> delDeptIds;
    private Collection<Integer> addDeptIds;
}
