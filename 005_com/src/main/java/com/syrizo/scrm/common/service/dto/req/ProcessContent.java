/*
 * Serializable name and value pair for one approval control, the Value holding text and a
 * DateRange.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.scrm.common.service.dto.oa.Value;
import lombok.Data;

import java.io.Serializable;

/**
 * 审批内容
 */
@Data
public class ProcessContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 控件名 */
    private String name;

    /** 控件值 */
    private Value value;
}
