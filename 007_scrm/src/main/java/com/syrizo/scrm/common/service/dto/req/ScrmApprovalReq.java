/*
 * Describes an approval to submit: the business record, the template and form to use, the
 * submitting user, the approvers, the people to notify and the content entries.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * nodeApprover is a Set, so a repeated approver id is kept once, while notifyer is a List that
 * keeps order and duplicates.
 */
@Data
@NoArgsConstructor
public class ScrmApprovalReq implements Serializable {

    /**
     * 业务唯一id
     */
    private Long bizId;
    /*
     * 审批模版，不同的业务用不同的模版
     */
    private String templateId;
    /*
    添加成员的用户id, 对应企业微信的用户id，目前模版为外部联系人需要传外部联系人的id
     */
    private String creatorUserId;
    /**
     * 审批节点审批人，分节点; 0号，代表开启处理过程后需要审批审批流程
     */
    private Set<String> nodeApprover;
    /**
     * 审批通知人
     */
    private List<String> notifyer;

    /**
     * 审批内容
     */
    private List<ProcessContent> contents;
    /**
     * 表单模板
     */
    private String formTemplate;
}
