/*
 * Holds one visited material in a user's history; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.dto;

import java.util.Date;

import lombok.Data;

@Data
public class HistoryRecordResp {
    private Integer initNum;
    private String materialId;
    private String materialName;
    private String materialPic;
    private Integer type;
    private Integer viewCount;
    private Date visitTime;
}
