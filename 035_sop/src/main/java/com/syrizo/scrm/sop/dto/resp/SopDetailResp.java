/*
 * Carries one SOP's details to the caller, reusing the SopStageReq type for its stages, with
 * accessors generated by Lombok @Data.
 */
package com.syrizo.scrm.sop.dto.resp;

import com.syrizo.scrm.sop.dto.SopStageReq;
import lombok.Data;

import java.util.List;

@Data
public class SopDetailResp {

    private String sopId;
    private String sopName;
    private Integer sopType;
    private Integer isEnable;
    private List<SopDetailUser> users;
    private List<SopStageReq> stages;
}
