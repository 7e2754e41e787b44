/*
 * Describes one row of a task list result; Lombok @Data generates its getters, setters, equals,
 * hashCode and toString.
 */
package com.syrizo.scrm.teladdfriend.dto;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class TelAddFriendListRespDto {

    private String taskName;

    private List<String> tagList;

    private List<String> channelList;

    private List<String> weworkUserNameList;

    /**
     * The three counts are boxed Integers, so each stays null until set.
     */
    private Integer importTelCount;

    private Integer applyCount;

    private Integer successCount;

    private Date createTime;

    private String createName;

    private Date deadline;

    private String fileUrl;

    private String taskNum;

    private Integer addType;
}
