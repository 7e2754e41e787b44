/*
 * Pairs a task id with its maxSendTime and miniSendTime values; Lombok generates the accessors.
 */
package com.syrizo.scrm.groupsend.dto;

import java.util.Date;

import lombok.Data;

@Data
public class TaskSendTimeDto {
    private Long taskId;
    private Date maxSendTime;
    private Date miniSendTime;

}
