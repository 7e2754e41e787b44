/*
 * Serializable record of one view of a shared file: title, URL, time spent on it, read progress
 * and view time.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 雷达浏览跟进记录参数
 */
@Data
public class RadarRecordParamReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String fileUrl;

    /** 停留时长 */
    private Long duration;

    /** 阅读完成度 */
    private Integer progress;

    private Date viewTime;
}
