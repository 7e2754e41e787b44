/*
 * Carries one send target with its display data, send status, task type and content list; Lombok
 * generates the accessors.
 */
package com.syrizo.scrm.groupsend.dto;

import java.util.List;

import lombok.Data;

@Data
public class SendTargetDto {
    Long detailId;
    String targetId;
    int targetType;
    String targetName;
    String targetAlias;
    String targetAvatar;
    Integer sendStatus;
    private Integer taskType;
    List<ContentDto> contentList;
}
