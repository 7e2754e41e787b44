/*
 * Wraps the exam-type list in the usual code and msg envelope.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校考试类型接口的返回
 */
@Data
public class ExamTypeResp {

    private int code;

    private String msg;

    private List<ExamTypeDto> data;
}
