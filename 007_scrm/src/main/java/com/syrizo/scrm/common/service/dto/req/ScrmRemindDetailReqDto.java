/*
 * Plain request data for one reminder: a user number, send time, and an extra parameter with its
 * type.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ScrmRemindDetailReqDto implements Serializable {
    private String weworkUserNum;
    private Date sendTime;
    private String extraParam;
    private Integer extraType;
}
