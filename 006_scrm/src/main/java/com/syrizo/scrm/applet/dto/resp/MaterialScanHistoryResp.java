/*
 * One material in a user's scan history: view count, name, picture, type and visit time.
 */
package com.syrizo.scrm.applet.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class MaterialScanHistoryResp {
    private Integer viewCount;
    private String materialId;
    private String materialName;
    private String materialPic;
    private Integer type;
    private Date visitTime;
}
