/*
 * Pairs old and new stage ids, reason ids and tag lists with remark, attachments, appointment time
 * and call record number; two methods copy the stage or tag fields into separate DTOs.
 */
package com.syrizo.scrm.follow.dto;

import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class FollowInfo {

    private Long oldStageId;
    private Long newStageId;
    private Long oldStageReasonId;
    private Long newStageReasonId;
    private List<CorpTagDto> oldTags;
    private List<CorpTagDto> newTags;
    private String remark;
    private List<UrlAndNameDto> attachments;
    private Date appointmentTime;
    private String callRecordNum;

    /**
     * Copies only the four ids; the result's old and new remarks stay null because remark is not
     * carried over.
     */
    public CustomerStageInfo convert2StageInfo() {
        CustomerStageInfo customerStageInfo = new CustomerStageInfo();
        customerStageInfo.setOldStageId(this.oldStageId);
        customerStageInfo.setNewStageId(this.newStageId);
        customerStageInfo.setOldStageReasonId(this.oldStageReasonId);
        customerStageInfo.setNewStageReasonId(this.newStageReasonId);
        return customerStageInfo;
    }

    /**
     * Shares the list references, not copies, so later edits to a list show in both objects.
     */
    public CustomerTagInfo convert2TagInfo() {
        CustomerTagInfo customerTagInfo = new CustomerTagInfo();
        customerTagInfo.setOldTags(this.oldTags);
        customerTagInfo.setNewTags(this.newTags);
        return customerTagInfo;
    }
}
