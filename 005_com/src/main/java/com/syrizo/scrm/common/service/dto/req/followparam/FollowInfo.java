/*
 * Serializable follow-up entry: stage change, tag change, remark, attachments and a call record
 * number, with the same stage and tag pairs as CustomerStageInfo and CustomerTagInfo.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户跟进
 */
@Data
public class FollowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long oldStageId;

    private Long newStageId;

    private List<CorpTagDto> oldTags;

    private List<CorpTagDto> newTags;

    private String remark;

    private List<UrlAndNameDto> attachments;

    /** 通话记录编号 */
    private String callRecordNum;
}
