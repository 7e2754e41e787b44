/*
 * Serializable value of one approval control, with text and DateRange fields, wrapped by
 * ProcessContent.
 */
package com.syrizo.scrm.common.service.dto.oa;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 审批控件值
 */
@Data
public class Value implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文本 */
    private String text;

    /** 时长 */
    private DateRange dateRange;
}
