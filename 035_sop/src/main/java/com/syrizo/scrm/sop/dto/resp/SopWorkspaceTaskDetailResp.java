/*
 * Holds one workspace task's details: the task, its SOP and stage, the contact, the time window
 * and the executing user. Lombok @Data supplies the accessors.
 */
package com.syrizo.scrm.sop.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class SopWorkspaceTaskDetailResp implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompiling, instead of relying on a
     * computed default.
     */
    private static final long serialVersionUID = -2099539632165487305L;

    private Integer taskType;
    private String taskTypeName;
    private String sopName;
    private String sopStageName;
    private String contactId;
    private String contactName;
    private String contactAvatar;
    private String customerNum;
    private Date taskStartTime;
    private Date taskEndTime;
    private String content;
    private Long execUserId;
    private String execUserName;
    private String statusDesc;
}
