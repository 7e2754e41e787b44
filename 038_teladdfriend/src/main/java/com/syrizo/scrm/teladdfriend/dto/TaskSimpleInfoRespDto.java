/*
 * A plain Lombok data holder; createTime and deadline are java.util.Date values.
 */
package com.syrizo.scrm.teladdfriend.dto;

import java.util.Date;

import lombok.Data;

/**
 * 任务概要：名称、创建时间、期限和成员分到的手机号数
 */
@Data
public class TaskSimpleInfoRespDto {

    private String taskName;

    private Date createTime;

    private Date deadline;

    private Integer totalCount;
}
