/*
 * Before and after pairs of stage id, stage reason id and remark, with Lombok-generated accessors.
 */
package com.syrizo.scrm.follow.dto;

import lombok.Data;

@Data
public class CustomerStageInfo {

    private Long oldStageId;
    private Long newStageId;
    private Long oldStageReasonId;
    private Long newStageReasonId;
    private String oldRemark;
    private String newRemark;

}
