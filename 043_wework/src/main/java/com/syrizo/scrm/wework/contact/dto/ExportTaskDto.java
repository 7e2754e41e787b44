/*
 * Export task as shown to the user: file details, creation time, type with its display text,
 * status and error message.
 */
package com.syrizo.scrm.wework.contact.dto;

import java.util.Date;

import lombok.Data;

/**
 * 导出任务
 */
@Data
public class ExportTaskDto {

    /** 任务编号 */
    private String id;

    private String fileName;

    private String fileUrl;

    private String fileType;

    private Date createTime;

    private Integer type;

    private String typeStr;

    /** ExportTaskStatus */
    private Integer status;

    private String errorMsg;
}
