/*
 * One assigned phone number, with its status code and the matching text.
 */
package com.syrizo.scrm.teladdfriend.dto;

import lombok.Data;

/**
 * 成员在任务中分到的一个手机号
 */
@Data
public class TaskMobileRespDto {

    // 子任务唯一标识
    private String detailNum;

    private String tel;

    private Integer status;

    private String statusDesc;
}
