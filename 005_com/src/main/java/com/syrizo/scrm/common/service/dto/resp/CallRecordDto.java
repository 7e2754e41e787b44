/*
 * Serializable call record view with record number, recording URL and duration, filled by
 * ScrmCallServiceImpl from stored call records.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 通话记录
 */
@Data
public class CallRecordDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String num;

    private String voiceUrl;

    private Integer callDuration;
}
